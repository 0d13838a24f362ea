package tech.quavonex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test support, not a test: reads stored rows of the running plugin's database, each row as its columns' text. */
final class Rows {
    private Rows() {}

    static List<List<String>> of(TestNetwork n, String sql, Object... params) throws Exception {
        return n.core.database().query(sql, rs -> {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
            return row;
        }, params).get(10, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s until the query gives at least {@code min} rows (writes such as the audit trail are async). */
    static List<List<String>> await(TestNetwork n, int min, String sql, Object... params) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            List<List<String>> rows = of(n, sql, params);
            if (rows.size() >= min || System.nanoTime() > end) return rows;
            Thread.sleep(100);
        }
    }

    /** Waits up to 10 s until the query gives no rows (deletes are async too); answers what it gives then. */
    static List<List<String>> awaitNone(TestNetwork n, String sql, Object... params) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            List<List<String>> rows = of(n, sql, params);
            if (rows.isEmpty() || System.nanoTime() > end) return rows;
            Thread.sleep(100);
        }
    }

    /** A name unique to this run (names are kept in the database between runs); at most 16 characters. */
    static String name(String prefix) {
        String name;
        // The stand-in player's port is 50000 + (hashCode & 0x3fff), which must stay a valid port.
        do name = prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        while ((name.hashCode() & 0x3fff) > 15535);
        return name;
    }

    /** Counts the player's received lines that contain the text. */
    static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }
}
