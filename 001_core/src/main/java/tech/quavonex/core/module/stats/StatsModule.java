package tech.quavonex.core.module.stats;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.geo.GeoIp;
import tech.quavonex.core.module.AbstractModule;

/**
 * Collects activity and serves the Statistics page.
 *
 * <p>{@link #sample} runs every minute: it adds each server's player count to
 * its hourly counters, writes a heartbeat and looks up the country of sessions
 * that have none yet. Concurrency is recomputed from sessions at read time, so
 * this job only feeds the per-server counters.
 *
 * <p>On by default.
 */
public final class StatsModule extends AbstractModule {

    public static final String PERMISSION = "shottycore.stats";

    /** Ranges the page understands; anything else is rejected, not queried. */
    public static final List<String> RANGES = List.of("24h", "7d", "30d", "90d");

    /** Default GeoIP download; this is a template. */
    private static final String GEOIP_URL =
            "https://download.db-ip.com/free/dbip-country-lite-{year}-{month}.csv.gz";

    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    private static final long SAMPLE_SECONDS = 60;
    /** Report results barely change; this stops a refreshing tab hitting the database. */
    private static final long CACHE_MILLIS = 30_000;

    /** Audit actions that are not work. */
    private static final Set<String> NOT_WORK = Set.of("panel.login", "staffmode.on", "staffmode.off");

    private record Cached(long at, Map<String, Object> data) {
    }

    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private volatile GeoIp geo;
    /** When {@link #sample} last ran, so a late tick adds the time that passed, up to two minutes. */
    private volatile long lastSample;

    public StatsModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "statistics";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public boolean onByDefault() {
        return true;
    }

    @Override
    public void enable() {
        // Starts the elapsed-time count at enable, so the first tick credits about 60 s rather
        // than the gap since an earlier run.
        lastSample = System.currentTimeMillis();
        cache.clear();
        geo = core.config().bool("statistics.geoip", true)
                ? new GeoIp(core.dataDir().resolve("geoip"), core.logger(),
                core.config().string("statistics.geoip-url", GEOIP_URL))
                : null;
        // Anything still open was open when the proxy last stopped. Close it at
        // the last heartbeat, so the outage contributes neither online time nor
        // a presence it did not see.
        core.database().async(c -> {
            closeStaleSessions(c);
            return null;
        });

        Scheduler scheduler = core.proxy().getScheduler();
        task(scheduler.buildTask(core, this::sample)
                .delay(SAMPLE_SECONDS, TimeUnit.SECONDS).repeat(SAMPLE_SECONDS, TimeUnit.SECONDS).schedule());
        // Purge runs 2 minutes after enable and then daily.
        task(scheduler.buildTask(core, this::purge)
                .delay(2, TimeUnit.MINUTES).repeat(24, TimeUnit.HOURS).schedule());
        // Local copy of the volatile field, so the null check and the use see the same instance.
        GeoIp g = geo;
        if (g != null) {
            task(scheduler.buildTask(core, g::refresh)
                    .delay(3, TimeUnit.SECONDS).repeat(12, TimeUnit.HOURS).schedule());
        }
    }

    @Override
    protected void onDisable() {
        cache.clear();
    }

    /** Closes sessions a stopped proxy left open, at the last heartbeat it wrote. */
    private void closeStaleSessions(Connection c) throws SQLException {
        long heartbeat = Sql.one(c, "SELECT value FROM core_state WHERE name = 'stats.heartbeat'",
                        rs -> rs.getString(1))
                .map(v -> {
                    try {
                        return Long.parseLong(v);
                    } catch (NumberFormatException e) {
                        return 0L;
                    }
                }).orElse(0L);
        List<Object> params = new ArrayList<>();
        params.add(heartbeat);
        StringBuilder sql = new StringBuilder(
                "UPDATE sessions SET left_at = GREATEST(joined_at, ?) WHERE left_at IS NULL");
        // Anyone still connected right now owns a live session, which stays open.
        // Every uuid is bound, never spliced.
        List<Player> online = List.copyOf(core.proxy().getAllPlayers());
        if (!online.isEmpty()) {
            // One placeholder per online player and no trailing comma, so three players give
            // "?,?,?". With nobody online the clause is left out, since an empty NOT IN list is
            // not valid SQL.
            sql.append(" AND uuid NOT IN (").append("?,".repeat(online.size() - 1)).append("?)");
            for (Player pl : online) {
                params.add(pl.getUniqueId().toString());
            }
        }
        int closed = Sql.update(c, sql.toString(), params.toArray());
        if (closed > 0) {
            core.logger().info("Closed {} session(s) that were left open when the proxy last stopped.", closed);
        }
    }

    /**
     * Every {@link #SAMPLE_SECONDS} seconds: adds each occupied server's
     * player-seconds to its hourly row, writes the heartbeat and geolocates
     * pending sessions.
     */
    private void sample() {
        long now = System.currentTimeMillis();
        // Credits the real time since the last tick, clamped to 1..120 seconds. A tick that
        // arrives 150 s after the previous one adds 120 s; two ticks 400 ms apart still add 1 s,
        // never 0.
        long seconds = Math.min(Math.max(1, (now - lastSample) / 1000), 120);
        lastSample = now;

        // Counts are taken on the scheduler thread before the async write, so the database sees
        // this tick's snapshot; servers with nobody connected get no row.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (RegisteredServer s : core.proxy().getAllServers()) {
            int n = s.getPlayersConnected().size();
            if (n > 0) {
                counts.put(s.getServerInfo().getName(), n);
            }
        }
        // Floors to the epoch hour, not the local one: now = 7_205_000 gives 7_200_000. Reports
        // read these rows by the same UTC-aligned hour_start.
        long hour = now / HOUR * HOUR;
        core.database().async(c -> {
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                // Upsert keyed by hour and server: player_seconds grows by count times elapsed
                // seconds (12 players over 60 s adds 720), and peak keeps the highest single-tick
                // count seen in that hour.
                Sql.update(c, "INSERT INTO stats_server_hours (hour_start, server, player_seconds, peak) VALUES (?, ?, ?, ?)\n"
                        + "ON DUPLICATE KEY UPDATE player_seconds = player_seconds + VALUES(player_seconds), "
                        + "peak = GREATEST(peak, VALUES(peak))", hour, e.getKey(), e.getValue() * seconds, e.getValue());
            }
            // The heartbeat is where sessions left open by a stopped proxy get
            // closed on the next start.
            Sql.update(c, "REPLACE INTO core_state (name, value) VALUES ('stats.heartbeat', ?)", String.valueOf(now));
            fillCountries(c);
            return null;
        });
    }

    /** Classifies at most 500 pending IPs per pass. */
    private void fillCountries(Connection c) throws SQLException {
        // Same single read of geo as in enable.
        GeoIp g = geo;
        if (g == null || !g.ready()) {
            return;
        }
        for (String ip : Sql.query(c, "SELECT DISTINCT ip FROM sessions WHERE country IS NULL LIMIT 500",
                rs -> rs.getString(1))) {
            String country = g.country(ip);
            if (country == null) {
                return;
            }
            // Fill every pending session from this IP at once, so NULL means
            // "not looked up yet". A lookup that returns nothing ends the pass;
            // the rest waits for the next one.
            Sql.update(c, "UPDATE sessions SET country = ? WHERE ip = ? AND country IS NULL", country, ip);
            if (!"ZZ".equals(country)) {
                // Denormalise onto the account only when there is something to
                // say; overwriting a useful country with "unknown" would punish
                // players for the coverage of the database.
                Sql.update(c, "UPDATE players SET country = ? WHERE last_ip = ? AND (country IS NULL OR country <> ?)",
                        country, ip, country);
            }
        }
    }

    private void purge() {
        int days = core.config().integer("retention-days", 90);
        // Zero or a negative retention turns purging off. Only the hourly server rows are purged
        // here.
        if (days <= 0) {
            return;
        }
        // DAY is long, so days * DAY is computed in long and does not overflow: 90 days is
        // 7_776_000_000 ms.
        core.database().update("DELETE FROM stats_server_hours WHERE hour_start < ?",
                System.currentTimeMillis() - days * DAY);
    }

    // ---- Reports -----------------------------------------------------------

    /**
     * Builds the report behind the page for {@code range}, in {@code zone}.
     *
     * <p>Cached for 30&nbsp;s: a page that refreshes, or one a second admin
     * opened a moment ago, answers from memory instead of running the queries
     * again.
     *
     * @throws IllegalArgumentException for a range {@link #RANGES} does not know
     */
    public Map<String, Object> report(String range, ZoneId zone) throws SQLException {
        if (!RANGES.contains(range)) {
            throw new IllegalArgumentException("Unknown range " + range);
        }
        long now = System.currentTimeMillis();
        String key = range + "|" + zone.getId();
        Cached hit = cache.get(key);
        // Entries younger than CACHE_MILLIS are returned as they are, the same map for every
        // caller.
        if (hit != null && now - hit.at < CACHE_MILLIS) {
            return hit.data;
        }
        Map<String, Object> data;
        try (Connection c = core.database().connection()) {
            data = build(c, range, zone, now);
        }
        // Keys are range plus zone id; past 64 entries the whole cache is dropped rather than
        // evicted one by one, which bounds memory when many zones are requested.
        if (cache.size() > 64) {
            cache.clear();
        }
        cache.put(key, new Cached(now, data));
        return data;
    }

    /**
     * {@code to} is the current time; the report covers the range up to it.
     */
    private Map<String, Object> build(Connection c, String range, ZoneId zone, long to) throws SQLException {
        // "from" is the first bucket edge; the previous period is the same
        // length, just before it.
        long[] coarse;
        String coarseUnit;
        long[] fine;
        String fineUnit;
        switch (range) {
            case "24h" -> {
                // For 24h both bucket sets are the same hourly edges.
                coarse = fine = Timeline.lastHours(zone, to, 24);
                fineUnit = coarseUnit = "hour";
            }
            case "7d" -> {
                coarse = Timeline.lastDays(zone, to, 7);
                coarseUnit = "day";
                // For 7d the daily buckets are paired with hourly ones from the first day edge up
                // to now.
                fine = Timeline.hoursBetween(coarse[0], to);
                fineUnit = "hour";
            }
            case "30d" -> {
                coarse = fine = Timeline.lastDays(zone, to, 30);
                fineUnit = coarseUnit = "day";
            }
            default -> {
                coarse = fine = Timeline.lastDays(zone, to, 90);
                fineUnit = coarseUnit = "day";
            }
        }
        long from = coarse[0];
        // The previous period has the same length and ends at from: if to - from is 10 h,
        // previousFrom is 20 h before to.
        long previousFrom = from - (to - from);
        // At 24h the heatmap still covers the last week: a single day says
        // little about a typical hour.
        long heatFrom = range.equals("24h") ? Timeline.lastDays(zone, to, 7)[0] : from;
        // The single session query reaches back far enough for both the previous period and the
        // heatmap week.
        long loadFrom = Math.min(previousFrom, heatFrom);

        // One session query; every session figure below is arithmetic over it.
        List<Timeline.Session> all = Sql.query(c,
                "SELECT uuid, joined_at, left_at FROM sessions WHERE joined_at < ? AND (left_at IS NULL OR left_at > ?)",
                rs -> {
                    long left = rs.getLong(3);
                    boolean stillOnline = rs.wasNull();
                    // Open sessions end at the report time; a left_at earlier than joined_at is
                    // clamped to a zero-length session.
                    return new Timeline.Session(rs.getString(1), rs.getLong(2), stillOnline ? to : Math.max(left, rs.getLong(2)));
                }, to, loadFrom);
        // Sessions that overlap the window; start >= from also keeps zero-length sessions that
        // begin inside it.
        List<Timeline.Session> current = all.stream().filter(s -> s.end() > from || s.start() >= from).toList();

        // Earliest recorded session, to tell whether the previous period is covered.
        long earliest = Sql.one(c, "SELECT MIN(joined_at) FROM sessions",
                rs -> { long v = rs.getLong(1); return rs.wasNull() ? Long.MAX_VALUE : v; }).orElse(Long.MAX_VALUE);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("range", range);
        out.put("tz", zone.getId());
        out.put("from", from);
        out.put("to", to);
        out.put("buckets", Map.of(
                "coarse", Map.of("unit", coarseUnit, "starts", starts(coarse)),
                "fine", Map.of("unit", fineUnit, "starts", starts(fine))));

        // Online: a step function, so the peak is whatever it reached -- never
        // hours x interval.
        Timeline.Concurrency online = Timeline.concurrency(fine, current, to);
        int peak = 0;
        int peakIndex = -1;
        for (int i = 0; i < online.peak().length; i++) {
            // Strictly greater, so the earliest bucket reaching the maximum is reported; if every
            // bucket is 0, peakIndex stays -1 and peak_at becomes null.
            if (online.peak()[i] > peak) {
                peak = online.peak()[i];
                peakIndex = i;
            }
        }
        out.put("online", Map.of("peak", online.peak(), "average", round(online.average(), 2)));

        // first_seen, not join order: a veteran whose first recorded session is
        // from 20 minutes ago is not a new player, even if it is today's first
        // recorded join. New players per bucket never exceed unique players.
        List<Long> firstSeen = Sql.query(c,
                "SELECT first_seen FROM players WHERE first_seen >= ? AND first_seen <= ?",
                rs -> rs.getLong(1), previousFrom, to);
        int[] unique = Timeline.uniquePlayers(coarse, current);
        int[] fresh = Timeline.countPerBucket(coarse, firstSeen);
        for (int i = 0; i < fresh.length; i++) {
            fresh[i] = Math.min(fresh[i], unique[i]);
        }
        out.put("players", Map.of("unique", unique, "new", fresh));

        // ---- Key numbers -------------------------------------------------
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("online_now", core.proxy().getPlayerCount());
        summary.put("unique", distinct(current));
        summary.put("new", (int) firstSeen.stream().filter(t -> t >= from).count());
        summary.put("peak", peak);
        summary.put("peak_at", peakIndex < 0 ? null : fine[peakIndex]);
        summary.put("play_hours", round1(Timeline.playedMillis(current, from, to) / 3_600_000d));
        // Sessions that began inside the window; still-open ones count up to now in the average.
        List<Timeline.Session> started = current.stream().filter(s -> s.start() >= from).toList();
        summary.put("sessions", started.size());
        summary.put("avg_session_minutes", started.isEmpty() ? 0.0
                : round1(started.stream().mapToLong(s -> s.end() - s.start()).average().orElse(0) / 60_000d));

        // The preceding window is reported only when the recorded sessions
        // cover it. Without this, a fresh install reads "+100 % new players vs
        // the last 24 hours" simply because that history does not exist yet.
        if (earliest <= previousFrom) {
            List<Timeline.Session> before = all.stream().filter(s -> s.start() < from && s.end() > previousFrom).toList();
            Map<String, Object> previous = new LinkedHashMap<>();
            previous.put("unique", distinct(before));
            previous.put("new", (int) firstSeen.stream().filter(t -> t < from).count());
            previous.put("play_hours", round1(Timeline.playedMillis(before, previousFrom, from) / 3_600_000d));
            summary.put("previous", previous);
        } else {
            summary.put("previous", null);
        }
        out.put("summary", summary);

        // ---- Activity ----------------------------------------------------
        long[] heatEdges = Timeline.hoursBetween(heatFrom, to);
        List<Timeline.Session> heatSessions = all.stream().filter(s -> s.end() > heatFrom).toList();
        Timeline.Concurrency heat = Timeline.concurrency(heatEdges, heatSessions, to);
        double[][] grid = Timeline.weekdayHours(heatEdges, heat.average(), zone, to);
        List<double[]> rows = new ArrayList<>();
        for (double[] day : grid) {
            rows.add(round(day, 2));
        }
        // Whole days the heatmap spans, at least 1: 6.4 days rounds to 6.
        out.put("heatmap", Map.of("days", Math.max(1, Math.round((to - heatFrom) / (double) DAY)), "values", rows));

        // ---- Servers -----------------------------------------------------
        Map<String, Object> servers = new LinkedHashMap<>();
        long since = Sql.one(c, "SELECT MIN(hour_start) FROM stats_server_hours",
                rs -> { long v = rs.getLong(1); return rs.wasNull() ? -1 : v; }).orElse(-1L);
        servers.put("since", since < 0 ? null : since);
        servers.put("rows", Sql.query(c,
                "SELECT server, SUM(player_seconds) AS seconds, MAX(peak) AS peak FROM stats_server_hours\n"
                        + "WHERE hour_start >= ? AND hour_start <= ? GROUP BY server ORDER BY seconds DESC",
                rs -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("server", rs.getString(1));
                    m.put("hours", round1(rs.getLong(2) / 3600d));
                    m.put("peak", rs.getInt(3));
                    return m;
                }, from - from % HOUR, to));
        out.put("servers", servers);

        // ---- Moderation --------------------------------------------------
        Map<String, Object> moderation = new LinkedHashMap<>();
        moderation.put("punishments", Timeline.countPerBucket(coarse, times(c, "punishments", from, to)));
        moderation.put("reports", Timeline.countPerBucket(coarse, times(c, "reports", from, to)));
        moderation.put("tickets", Timeline.countPerBucket(coarse, times(c, "tickets", from, to)));
        out.put("moderation", moderation);
        out.put("punishment_types", Sql.query(c,
                "SELECT type, COUNT(*) FROM punishments WHERE created_at >= ? AND created_at <= ? GROUP BY type ORDER BY COUNT(*) DESC",
                rs -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("type", rs.getString(1));
                    m.put("count", rs.getInt(2));
                    return m;
                }, from, to));

        // ---- Staff -------------------------------------------------------
        out.put("staff", staff(c, from, to));

        // Counted from sessions, so a player who joined with two versions
        // counts under both.
        Map<String, Integer> versions = new TreeMap<>();
        for (int[] row : Sql.query(c,
                "SELECT protocol, COUNT(DISTINCT uuid) FROM sessions WHERE joined_at < ? AND (left_at IS NULL OR left_at > ?) GROUP BY protocol",
                rs -> new int[]{rs.getInt(1), rs.getInt(2)}, to, from)) {
            // Several protocols can share a label, including "Unknown"; their counts are summed,
            // so a player seen under two of them counts twice.
            versions.merge(versionName(row[0]), row[1], Integer::sum);
        }
        out.put("versions", ranked(versions, "version"));

        Map<String, Integer> clients = new TreeMap<>();
        for (Object[] row : Sql.query(c,
                "SELECT client_brand, COUNT(DISTINCT uuid) FROM sessions WHERE joined_at < ? AND (left_at IS NULL OR left_at > ?) GROUP BY client_brand",
                rs -> new Object[]{rs.getString(1), rs.getInt(2)}, to, from)) {
            // Brands that normalise to the same name are summed the same way.
            clients.merge(clientName((String) row[0]), (Integer) row[1], Integer::sum);
        }
        out.put("clients", ranked(clients, "client"));

        out.put("countries", countries(c, from, to));
        return out;
    }

    private static List<Long> starts(long[] edges) {
        List<Long> out = new ArrayList<>(edges.length - 1);
        for (int i = 0; i < edges.length - 1; i++) {
            // The array holds bucket edges; the last one only closes the final bucket, so 25 edges
            // give 24 starts.
            out.add(edges[i]);
        }
        return out;
    }

    private static int distinct(List<Timeline.Session> sessions) {
        Set<String> ids = new HashSet<>();
        for (Timeline.Session s : sessions) {
            ids.add(s.uuid());
        }
        return ids.size();
    }

    private static List<Long> times(Connection c, String table, long from, long to) throws SQLException {
        // The table name is spliced into the SQL; every caller passes a fixed literal.
        return Sql.query(c, "SELECT created_at FROM " + table + " WHERE created_at >= ? AND created_at <= ?",
                rs -> rs.getLong(1), from, to);
    }

    /**
     * Who did what, top 15 by total. Panel logins and staffmode toggles are
     * not counted as work.
     */
    private static List<Map<String, Object>> staff(Connection c, long from, long to) throws SQLException {
        Map<String, int[]> by = new LinkedHashMap<>();
        for (Object[] row : Sql.query(c,
                "SELECT actor_name, action, COUNT(*) FROM audit_log\n"
                        + "WHERE created_at >= ? AND created_at <= ? AND source IN ('GAME', 'PANEL') GROUP BY actor_name, action",
                rs -> new Object[]{rs.getString(1), rs.getString(2), rs.getInt(3)}, from, to)) {
            String action = (String) row[1];
            if (NOT_WORK.contains(action)) {
                continue;
            }
            // The index matches the output columns below; undo.* counts with punishments, and any
            // unmatched action goes to other.
            int kind = action.startsWith("punish.") || action.startsWith("undo.") ? 0
                    : action.startsWith("report.") ? 1
                    : action.startsWith("ticket.") ? 2
                    : action.startsWith("appeal.") ? 3 : 4;
            by.computeIfAbsent((String) row[0], k -> new int[5])[kind] += ((Integer) row[2]);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        by.forEach((name, n) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("punishments", n[0]);
            m.put("reports", n[1]);
            m.put("tickets", n[2]);
            m.put("appeals", n[3]);
            m.put("other", n[4]);
            m.put("total", n[0] + n[1] + n[2] + n[3] + n[4]);
            out.add(m);
        });
        // List.sort is stable, so equal totals keep the order in which actors first appeared in
        // the query.
        out.sort(Comparator.comparingInt((Map<String, Object> m) -> (int) m.get("total")).reversed());
        return out.size() > 15 ? out.subList(0, 15) : out;
    }

    /**
     * The map's inputs. Honesty is the whole point here: a database we cannot
     * read says so, and a player we have not classified yet is not "unknown".
     */
    private Map<String, Object> countries(Connection c, long from, long to) throws SQLException {
        GeoIp g = geo;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", g != null);
        out.put("ready", g != null && g.ready());
        out.put("edition", g == null ? null : g.edition());
        // Attribution for the DB-IP data.
        out.put("attribution", "IP Geolocation by DB-IP");
        out.put("attribution_url", "https://db-ip.com");

        List<Map<String, Object>> rows = new ArrayList<>();
        int unknown = 0;
        int pending = 0;
        for (Object[] row : Sql.query(c,
                "SELECT country, COUNT(DISTINCT uuid) FROM sessions WHERE joined_at < ? AND (left_at IS NULL OR left_at > ?) "
                        + "GROUP BY country", rs -> new Object[]{rs.getString(1), rs.getInt(2)}, to, from)) {
            String code = (String) row[0];
            int players = (Integer) row[1];
            if (code == null) {
                pending += players;
            } else if ("ZZ".equals(code)) {
                unknown += players;
            } else {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("code", code);
                m.put("name", countryName(code));
                m.put("players", players);
                rows.add(m);
            }
        }
        // Ties on players are ordered by country name.
        rows.sort(Comparator.comparingInt((Map<String, Object> m) -> (int) m.get("players")).reversed()
                .thenComparing(m -> (String) m.get("name")));
        out.put("rows", rows);
        out.put("unknown", unknown);
        out.put("pending", pending);
        return out;
    }

    /** English country name for an ISO code; the code itself if the JRE lacks it or it is malformed. */
    static String countryName(String code) {
        try {
            String name = new Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.ENGLISH);
            return name.isBlank() ? code : name;
        } catch (IllformedLocaleException e) {
            return code;
        }
    }

    /** Readable version name for a protocol number, or "Unknown". */
    static String versionName(int protocol) {
        try {
            ProtocolVersion v = ProtocolVersion.getProtocolVersion(protocol);
            return v.isUnknown() ? "Unknown" : v.getMostRecentSupportedVersion();
        } catch (RuntimeException e) {
            return "Unknown";
        }
    }

    /**
     * Normalises a client brand: the part before ':', '(', '/' or a space, at
     * most 24 characters, capitalised ("Velocity (e1f2b083)" becomes
     * "Velocity"); "Unknown" when there is no brand.
     */
    static String clientName(String brand) {
        if (brand == null || brand.isBlank()) {
            return "Unknown";
        }
        String b = brand.strip();
        int cut = b.length();
        for (char stop : new char[]{':', '(', '/', ' '}) {
            int i = b.indexOf(stop);
            // i > 0 ignores a stop character at the very start, so the cut never leaves an empty
            // name and charAt(0) below always has a character: "fabric/1.0" becomes "Fabric", "/x"
            // stays "/x".
            if (i > 0) {
                cut = Math.min(cut, i);
            }
        }
        b = b.substring(0, Math.min(cut, 24)).toLowerCase(Locale.ROOT);
        return Character.toUpperCase(b.charAt(0)) + b.substring(1);
    }

    private static List<Map<String, Object>> ranked(Map<String, Integer> counts, String label) {
        List<Map<String, Object>> out = new ArrayList<>();
        counts.forEach((name, n) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(label, name);
            m.put("players", n);
            out.add(m);
        });
        // The input is a TreeMap and the sort is stable, so equal counts stay alphabetical.
        out.sort(Comparator.comparingInt((Map<String, Object> m) -> (int) m.get("players")).reversed());
        return out;
    }

    private static double round1(double v) {
        // One decimal place: 2.345 becomes 2.3.
        return Math.round(v * 10) / 10.0;
    }

    private static double[] round(double[] values, int places) {
        // places = 2 gives a factor of 100: 1.236 becomes 1.24.
        double f = Math.pow(10, places);
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = Math.round(values[i] * f) / f;
        }
        return out;
    }

}
