package tech.quavonex.core.web;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;

/**
 * The leaderboards, served as one public endpoint.
 *
 * <p>Players under an active ban and names listed in {@code leaderboards.hide}
 * are left off every board. One computed snapshot is kept and served until it
 * is older than {@link #FRESH_MILLIS}.
 */
final class LeaderboardsApi {

    /** How long a computed snapshot is served before it is recomputed */
    private static final long FRESH_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /** The span of the monthly board */
    private static final long MONTH_MILLIS = TimeUnit.DAYS.toMillis(30);

    private final QuavonexCore core;
    private final Http http;
    private final PublicApi publicApi;

    /**
     * Requests that miss the cache together each compute a snapshot; whichever is written last is
     * kept.
     */
    private volatile Object cached;
    private volatile long cachedAt;

    LeaderboardsApi(QuavonexCore core, Http http, PublicApi publicApi) {
        this.core = core;
        this.http = http;
        this.publicApi = publicApi;
    }

    void register() {
        http.open("GET", "/api/public/leaderboards", r -> publicApi.serve(r, "leaderboards", this::boards));
    }

    private Object boards() {
        // Checked before the cache, so disabling the boards hides a cached snapshot at once.
        if (!core.config().bool("leaderboards.enabled", true))
            throw new Http.ApiError(404, "Not found");

        long now = System.currentTimeMillis();
        Object c = cached;
        // The cache is consulted before the database check, so a snapshot is still served while
        // the database is down, until it ages out.
        if (c != null && now - cachedAt < FRESH_MILLIS) return c;

        Database db = core.database();
        if (db == null) throw new Http.ApiError(503, "The database is not connected");

        try (Connection conn = db.connection()) {
            Object fresh = work(conn, now);
            cached = fresh;
            cachedAt = now;
            return fresh;
        } catch (SQLException e) {
            // Wrapped unchecked, this becomes the generic 500 without details.
            throw new RuntimeException(e);
        }
    }

    private record Row(String uuid, long value) {}

    private Object work(Connection c, long now) throws SQLException {
        // Clamped to 3..25: a configured 100 gives 25, and 1 gives 3.
        int size = Math.max(3, Math.min(25, core.config().integer("leaderboards.size", 10)));

        // Players under an active ban are left off every board
        Set<String> banned = new HashSet<>(Sql.query(c,
            "SELECT DISTINCT target_uuid FROM punishments WHERE type = 'BAN' AND active"
            + " AND (expires_at IS NULL OR expires_at > ?)", rs -> rs.getString(1), now));

        Set<String> hidden = new HashSet<>();
        // Lower-cased with Locale.ROOT to match the comparison in top, so hiding is
        // case-insensitive.
        for (String n : core.config().stringList("leaderboards.hide"))
            hidden.add(n.toLowerCase(Locale.ROOT));

        // uuid → name for every known player, shared by all boards
        Map<String, String> names = new HashMap<>();
        for (Object[] p : Sql.query(c, "SELECT uuid, name FROM players",
                rs -> new Object[] { rs.getString(1), rs.getString(2) }))
            names.put((String) p[0], (String) p[1]);

        // Read a few over so that the banned and the hidden can be struck
        // off without the board coming up short
        int wide = size * 4 + banned.size() + hidden.size();

        List<Map<String, Object>> boards = new ArrayList<>();
        boards.add(board("playtime", "Most time played", "time", top(names, banned, hidden, size,
            Sql.query(c, "SELECT uuid, playtime_ms FROM players WHERE playtime_ms > 0"
                + " ORDER BY playtime_ms DESC LIMIT ?", rs -> new Row(rs.getString(1), rs.getLong(2)), wide))));
        // The monthly board is built from every session in the window, not limited to wide.
        boards.add(board("month", "Most time played in the last 30 days", "time",
            top(names, banned, hidden, size, lastMonth(c, now))));
        boards.add(board("friends", "Most friends", "count", top(names, banned, hidden, size,
            Sql.query(c, "SELECT uuid, COUNT(*) AS n FROM friends GROUP BY uuid ORDER BY n DESC LIMIT ?",
                rs -> new Row(rs.getString(1), rs.getLong(2)), wide))));
        boards.add(board("veterans", "On the network the longest", "since", top(names, banned, hidden, size,
            Sql.query(c, "SELECT uuid, first_seen FROM players ORDER BY first_seen LIMIT ?",
                rs -> new Row(rs.getString(1), rs.getLong(2)), wide))));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("updated", now);
        out.put("boards", boards);
        return out;
    }

    /**
     * Time on the network in the last 30 days, summed from every session that
     * touches the window. A session without an end counts up to now, but only
     * while its player is online.
     */
    private List<Row> lastMonth(Connection c, long now) throws SQLException {
        long since = now - MONTH_MILLIS;
        Map<String, Long> total = new HashMap<>();
        for (Object[] s : Sql.query(c,
                "SELECT uuid, joined_at, left_at FROM sessions WHERE left_at > ? OR left_at IS NULL",
                rs -> { long left = rs.getLong(3); Long end = rs.wasNull() ? null : left;
                    return new Object[] { rs.getString(1), rs.getLong(2), end };
                }, since)) {
            String uuid = (String) s[0];
            Long end = (Long) s[2];
            if (end == null) {
                // An open session of a player who is no longer online is
                // stale and is not counted
                boolean on;
                // A malformed uuid counts as offline instead of failing the board.
                try { on = core.proxy().getPlayer(UUID.fromString(uuid)).isPresent(); }
                catch (IllegalArgumentException e) { on = false; }
                if (!on) continue;
                end = now;
            }
            // Clipped to the window: a session that began 40 days ago and ended 25 days ago counts
            // 5 days. The min also caps an end time past now.
            long ms = Math.min(end, now) - Math.max(((Long) s[1]), since);
            // Sessions with zero or negative time in the window are skipped.
            if (ms > 0) total.merge(uuid, ms, Long::sum);
        }
        List<Row> rows = new ArrayList<>();
        total.forEach((u, ms) -> rows.add(new Row(u, ms)));
        rows.sort(Comparator.comparingLong(Row::value).reversed());
        return rows;
    }

    /** Drop the banned, the hidden and the unnamed, return at most {@code size} rows */
    private static List<Map<String, Object>> top(Map<String, String> names, Set<String> banned,
                                                 Set<String> hidden, int size, List<Row> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row r : rows) {
            String name = names.get(r.uuid());
            // Unnamed, banned and hidden players are skipped, and the next row takes their place.
            if (name == null || banned.contains(r.uuid())
                    || hidden.contains(name.toLowerCase(Locale.ROOT))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("value", r.value());
            out.add(m);
            // Stops as soon as size rows are kept; rows is already in board order.
            if (out.size() == size) break;
        }
        return out;
    }

    private static Map<String, Object> board(String id, String title, String unit, List<Map<String, Object>> rows) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("title", title);
        m.put("unit", unit);
        m.put("rows", rows);
        return m;
    }
}
