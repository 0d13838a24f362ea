/*
 * Reads the running plugin's database for the tests, returning each row as its columns' text, and
 * polls for writes the plugin makes asynchronously. The method "of" is the base. await and
 * awaitNone repeat it every 100 ms until the row count is reached or 10 s pass. waitFor does the
 * same for any check.
 */
package tech.quavonex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.db.Sql;

/** Test support, not a test: reads stored rows of the running plugin's database, each row as its columns' text. */
public final class Rows {
    private Rows() {}

    public static List<List<String>> of(TestNetwork n, String sql, Object... params) throws Exception {
        // Columns are read by 1-based JDBC index, for however many the query selects. getString
        // gives null for SQL NULL, which callers assert on.
        return n.core.database().query(sql, rs -> {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
            return row;
        }, params).get(10, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s until the query gives at least {@code min} rows (writes such as the audit trail are async). */
    public static List<List<String>> await(TestNetwork n, int min, String sql, Object... params) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            List<List<String>> rows = of(n, sql, params);
            // After the deadline the rows are returned as they are, short or not, so the caller's
            // own assertion reports the failure.
            if (rows.size() >= min || System.nanoTime() > end) return rows;
            Thread.sleep(100);
        }
    }

    /** Waits up to 10 s until the query gives no rows (deletes are async too); answers what it gives then. */
    public static List<List<String>> awaitNone(TestNetwork n, String sql, Object... params) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            List<List<String>> rows = of(n, sql, params);
            if (rows.isEmpty() || System.nanoTime() > end) return rows;
            Thread.sleep(100);
        }
    }

    /** A name unique to this run (names are kept in the database between runs); at most 16 characters. */
    static String name(String prefix) {
        // The remainder is below 1e9, and 36^6 exceeds that, so it takes at most six base-36
        // digits. Any prefix of up to ten characters therefore fits in 16; "Grief" gives at most
        // 11.
        return prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    }

    /** The first column of the query's first row as a number, 0 when there is no row. */
    static long count(TestNetwork n, String sql, Object... params) throws Exception {
        try (var c = n.core.database().connection()) {
            return Sql.count(c, sql, params);
        }
    }

    /** Waits up to 10 s until the check holds. */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Boolean.TRUE.equals treats a null result from the check as not yet true.
        while (!Boolean.TRUE.equals(check.call())) {
            // Reaching the deadline throws, so a condition that never holds fails the test instead
            // of returning.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(50);
        }
    }

    /** Counts the player's received lines that contain the text. */
    static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }
}
