package tech.quavonex.core.web;

import com.sun.net.httpserver.Headers;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsAdmin;
import tech.quavonex.core.util.Times;

/**
 * The public routes of the panel, open to anyone, together with the signed in staffer's own
 * profile form that feeds the public team page.
 *
 * <p>Public answers are cached for a short while.
 */
final class PublicApi {

    private final QuavonexCore core;
    private final Http http;

    PublicApi(QuavonexCore core, Http http) {
        this.core = core;
        this.http = http;
    }

    /** Wires the public routes and the self service profile into the panel's router. */
    void register() {
        http.open("GET", "/api/public/network", r -> serve(r, "network", this::network));
        http.open("GET", "/api/public/staff", r -> serve(r, "staff", this::staff));
        http.open("GET", "/api/public/staff/{name}", r -> {
            String name = r.param("name");
            // Only 1 to 16 letters, digits or underscores reach the cache key. Anything else is
            // refused with the same 404 as an unknown member.
            if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
                throw new Http.ApiError(404, "No staff member by that name");
            }
            // Lower cased so "Steve" and "steve" share one entry, matching the case-blind lookup
            // in member.
            return serve(r, "staff:" + name.toLowerCase(Locale.ROOT),
                    () -> member(name));
        });

        http.route("GET", "/api/account/profile", null, this::myProfile);
        http.route("POST", "/api/account/profile", null, this::saveProfile);
    }

    private boolean enabled() {
        return core.config().bool("public-api.enabled", true);
    }

    private record Cached(long at, Object value) {}

    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private final Map<String, long[]> pings = new ConcurrentHashMap<>();
    private volatile Cached staffList;

    /** How long a public answer is reused. */
    private static final long CACHE_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /** How long a read of the staff team is reused. */
    private static final long STAFF_LIST_MILLIS = TimeUnit.SECONDS.toMillis(60);
    /** How long a ping result is trusted before the server is pinged again. */
    private static final long PING_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /** How recently a server's companion must have been seen for the server to count as up. */
    private static final long COMPANION_FRESH_MILLIS = TimeUnit.SECONDS.toMillis(20);
    /** The longest an about line may be. */
    static final int ABOUT_MAX = 200;

    /**
     * Answers a public call: the switch, a burst limit, the cors and cache headers, and a cache.
     */
    Object serve(Http.Request r, String key, Supplier<Object> work) {
        // When switched off, the routes answer 404 like an unknown path, before any limit is
        // charged.
        if (!enabled()) throw new Http.ApiError(404, "Not found");
        int per = core.config().integer("public-api.per-minute", 120);
        // Checked before the cache, so cached answers count too. The key is the ip alone, so all
        // three public routes share one budget per minute, 120 by default.
        if (!http.allow("public:" + r.ip, per, 60_000)) {
            throw new Http.ApiError(429, "Too many calls");
        }
        Headers h = r.exchange.getResponseHeaders();
        h.set("Access-Control-Allow-Origin", "*");
        h.set("Cache-Control", "public, max-age=15");

        long now = System.currentTimeMillis();
        Cached c = cache.get(key);
        // A stored answer is reused for 10 seconds after it was built. One stored at t is served
        // until t+9999 ms and rebuilt at t+10000. The cors and cache headers above are set on hits
        // and misses alike.
        if (c != null && now - c.at() < CACHE_MILLIS) return c.value();
        Object value = work.get();
        // With more than 500 keys the whole map is emptied, not trimmed, before the new entry goes
        // in. If the work throws, as member does for an unknown name, nothing is stored, so a
        // missing name never takes a slot.
        if (cache.size() > 500) cache.clear();
        cache.put(key, new Cached(now, value));
        return value;
    }

    /** Drops the cached answers whose keys start with the prefix, so an edit shows at once. */
    void forget(String prefix) {
        // A prefix of "staff" drops both the list and every "staff:<name>" entry.
        cache.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** The configured servers to show; a name the proxy does not know is not shown. */
    private List<String> shownServers() {
        List<String> out = new ArrayList<>();
        for (String name : core.config().keys("public-api.servers")) {
            if (core.proxy().getServer(name).isPresent()) out.add(name);
        }
        return out;
    }

    /** The friendly name for a server, defaulting to a capitalisation of the id. */
    String label(String server) {
        String configured = core.config().string("public-api.servers." + server + ".label", "");
        // The id must not be empty, since charAt(0) throws on it. "survival" with no label becomes
        // "Survival".
        return configured.isBlank() ? Character.toUpperCase(server.charAt(0)) + server.substring(1) : configured;
    }

    /** Players in staff mode, left out of the public counts and lists. */
    private Set<UUID> hidden() {
        return core.staffMode();
    }

    private Object network() {
        Set<UUID> hidden = hidden();
        Map<String, String> ranks = new HashMap<>();
        for (Map<String, Object> m : staffMembers()) {
            ranks.put(String.valueOf(m.get("uuid")), String.valueOf(m.get("rank")));
        }

        List<Map<String, Object>> servers = new ArrayList<>();
        for (String name : shownServers()) {
            Optional<RegisteredServer> found = core.proxy().getServer(name);
            if (found.isEmpty()) continue;
            RegisteredServer rs = found.get();
            List<Player> here = rs.getPlayersConnected().stream()
                    .filter(p -> !hidden.contains(p.getUniqueId())).toList();
            boolean up = up(name, rs);
            // Staff on this server; those in staff mode are already left out.
            List<Map<String, Object>> staffHere = new ArrayList<>();
            for (Player p : here) {
                String rank = ranks.get(p.getUniqueId().toString());
                if (rank == null) continue;
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("name", p.getUsername());
                s.put("rank", rank);
                staffHere.add(s);
            }
            staffHere.sort(Comparator.comparing((Map<String, Object> s) -> String.valueOf(s.get("name")),
                    String.CASE_INSENSITIVE_ORDER));

            Map<String, Object> s = new LinkedHashMap<>();
            s.put("name", name);
            s.put("label", label(name));
            s.put("about", core.config().string("public-api.servers." + name + ".about", ""));
            s.put("online", up);
            // A server judged down reports no players and no staff. Since a connected player makes
            // up true, a listed player never becomes 0 here.
            s.put("players", up ? here.size() : 0);
            s.put("staff", up ? staffHere : List.of());
            servers.add(s);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("online", true);
        // The total counts everyone on the proxy, including players on servers left off the public
        // list, but not those in staff mode.
        out.put("players", (int) core.proxy().getAllPlayers().stream()
                .filter(p -> !hidden.contains(p.getUniqueId())).count());
        out.put("servers", servers);
        // Not reported yet.
        out.put("discordMembers", null);
        return out;
    }

    /**
     * Whether a server is up, without assuming it is, and without hammering it either.
     *
     * <p>A companion seen recently or a player on the server proves it. Only then is the server
     * pinged, and no more often than once per {@link #PING_MILLIS}.
     */
    private boolean up(String name, RegisteredServer rs) {
        long now = System.currentTimeMillis();
        if (now - core.chatGuard().link().lastSeen(name) < COMPANION_FRESH_MILLIS) return true;
        if (!rs.getPlayersConnected().isEmpty()) return true;

        long[] last = pings.get(name);
        // last[0] is when the ping ran and last[1] is 1 if it answered. A failed ping is trusted
        // for the same 30 seconds as a good one.
        if (last != null && now - last[0] < PING_MILLIS) return last[1] == 1L;
        boolean answered;
        try {
            // This blocks the caller for up to 2 seconds. A timeout or any other failure counts as
            // down.
            rs.ping().get(2, TimeUnit.SECONDS);
            answered = true;
        } catch (Exception e) {
            answered = false;
        }
        pings.put(name, new long[] {now, answered ? 1L : 0L});
        return answered;
    }

    /**
     * Who the site should call staff: the team permission, falling back to the staff list
     * permission of the player data module.
     */
    private String staffPermission() {
        String configured = core.config().string("staff-team.permission", "");
        return configured.isBlank() ? core.config().string("player-data.staff-list-permission", "shottycore.staffchat")
                : configured;
    }

    /** One cached read of the team. */
    private List<Map<String, Object>> staffMembers() {
        if (!core.hasLuckPerms()) return List.of();
        Cached c = staffList;
        long now = System.currentTimeMillis();
        if (c != null && now - c.at() < STAFF_LIST_MILLIS) return (List<Map<String, Object>>) c.value();
        List<Map<String, Object>> rows;
        try {
            rows = LuckPermsAdmin.staff(staffPermission());
        } catch (RuntimeException e) {
            // On a failed read the last known team is kept.
            core.logger().warn("Could not read the staff team for the website: {}", e.toString());
            // staffList is not replaced on failure, so the next call tries the read again rather
            // than waiting out the 60 seconds.
            return c == null ? List.of() : (List<Map<String, Object>>) c.value();
        }
        // Members without a rank are shown as plain staff.
        for (Map<String, Object> m : rows) {
            // The rows are changed in place before caching, so every later reader sees "Staff".
            if ("No rank".equals(m.get("rank"))) m.put("rank", "Staff");
        }
        staffList = new Cached(now, rows);
        return rows;
    }

    private Object staff() {
        return team();
    }

    private Object member(String name) {
        for (Map<String, Object> m : team()) {
            if (String.valueOf(m.get("name")).equalsIgnoreCase(name)) return m;
        }
        throw new Http.ApiError(404, "No staff member by that name");
    }

    /**
     * The team a reader may see: every rank, ordered from the top, each with the about line and
     * favourite their holder chose and the three running tallies.
     */
    private List<Map<String, Object>> team() {
        List<Map<String, Object>> members = staffMembers();
        // Also keeps the queries below from being built with an empty "IN ()".
        if (members.isEmpty()) return List.of();

        // The order is of the ranks, taken from their weights, so weights spaced 1000 apart
        // rather than 10 apart sort just the same.
        TreeSet<Integer> weights = new TreeSet<>(Comparator.reverseOrder());
        for (Map<String, Object> m : members) weights.add(((Number) m.get("weight")).intValue());
        List<Integer> order = new ArrayList<>(weights);

        Set<UUID> hidden = hidden();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> m : members) ids.add(m.get("uuid"));
        // One placeholder per member, such as "?, ?, ?" for three. The same ids array is bound to
        // all three queries.
        String marks = String.join(", ", Collections.nCopies(ids.size(), "?"));

        Map<String, String> names = new HashMap<>();
        Map<String, Object[]> profiles = new HashMap<>();
        Map<String, long[]> given = new HashMap<>();
        try (Connection c = core.database().connection()) {
            for (Object[] row : Sql.query(c, "SELECT uuid, name FROM players WHERE uuid IN (" + marks + ")",
                    rs -> new Object[] {rs.getString(1), rs.getString(2)}, ids.toArray())) {
                names.put((String) row[0], (String) row[1]);
            }
            for (Object[] row : Sql.query(c,
                    "SELECT uuid, about, favourite_server, team_since FROM staff_profiles WHERE uuid IN ("
                            + marks + ")",
                    rs -> new Object[] {rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getObject(4) == null ? null : rs.getLong(4)},
                    ids.toArray())) {
                profiles.put((String) row[0], row);
            }
            // One query for all three tallies.
            for (Object[] row : Sql.query(c,
                    "SELECT staff_uuid, type, COUNT(*) FROM punishments WHERE staff_uuid IN (" + marks
                            + ") GROUP BY staff_uuid, type",
                    rs -> new Object[] {rs.getString(1), rs.getString(2), rs.getLong(3)}, ids.toArray())) {
                // Slot 0 holds bans, 1 kicks and 2 mutes. Any other punishment type falls through
                // the switch and is not counted.
                long[] counts = given.computeIfAbsent((String) row[0], k -> new long[3]);
                switch ((String) row[1]) {
                    case "BAN" -> counts[0] += (Long) row[2];
                    case "KICK" -> counts[1] += (Long) row[2];
                    case "MUTE" -> counts[2] += (Long) row[2];
                }
            }
        } catch (SQLException e) {
            // The failure escapes serve before anything is cached, so the next call queries again.
            throw new RuntimeException(e);
        }

        List<String> shown = shownServers();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : members) {
            String uuid = String.valueOf(m.get("uuid"));
            Optional<Player> online = Optional.empty();
            try {
                // A uuid that does not parse is treated as offline, and the stored name is used.
                online = core.proxy().getPlayer(UUID.fromString(uuid));
            } catch (IllegalArgumentException ignored) {
            }
            // Someone can hold staff and never have joined here, and then there is no name to show.
            String name = online.map(Player::getUsername).orElseGet(() -> names.get(uuid));
            if (name == null) continue;

            Object[] profile = profiles.get(uuid);
            String favourite = profile == null ? null : (String) profile[2];
            // A member with no punishments shows zero for all three.
            long[] counts = given.getOrDefault(uuid, new long[3]);

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", name);
            row.put("rank", m.get("rank"));
            row.put("rankOrder", order.indexOf(((Number) m.get("weight")).intValue()));
            row.put("since", profile == null ? null : profile[3]);
            // Someone in staff mode is shown as offline even while connected.
            row.put("online", online.isPresent() && !hidden.contains(online.get().getUniqueId()));
            row.put("about", profile == null ? "" : profile[1]);
            // Only a server still on the list is named. An old choice must not leak a name we
            // took away.
            row.put("favouriteServer", favourite != null && shown.contains(favourite)
                    ? label(favourite) : null);
            row.put("bans", counts[0]);
            row.put("kicks", counts[1]);
            row.put("mutes", counts[2]);
            out.add(row);
        }
        // Sorted by rank place first, then by name without regard to case.
        out.sort(Comparator.comparingInt((Map<String, Object> m) -> (Integer) m.get("rankOrder"))
                .thenComparing(m -> String.valueOf(m.get("name")), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** What the profile form needs in order to draw itself. */
    private Object myProfile(Http.Request r) throws SQLException {
        Map<String, Object> out = new LinkedHashMap<>();
        try (Connection c = core.database().connection()) {
            List<Object[]> rows = Sql.query(c,
                    "SELECT about, favourite_server, team_since FROM staff_profiles WHERE uuid = ?",
                    rs -> new Object[] {rs.getString(1), rs.getString(2),
                            rs.getObject(3) == null ? null : rs.getLong(3)},
                    r.session.uuid().toString());
            // With no saved row, the form starts with an empty about and no favourite or date.
            Object[] p = rows.isEmpty() ? new Object[] {"", null, null} : rows.get(0);
            out.put("about", p[0]);
            out.put("favourite", p[1]);
            // Stored as epoch millis at the start of the day in Times.zoneId. Reading it back in
            // the same zone gives the same yyyy-mm-dd.
            out.put("since", p[2] == null ? null
                    : LocalDate.ofInstant(Instant.ofEpochMilli((Long) p[2]), Times.zoneId()).toString());
        }

        List<Map<String, Object>> servers = new ArrayList<>();
        for (String server : shownServers()) {
            servers.add(Map.of("name", server, "label", label(server)));
        }
        out.put("servers", servers);
        out.put("about_max", ABOUT_MAX);
        out.put("enabled", enabled());

        // Whether the signed in staffer appears on the team page at all.
        boolean listed = false;
        for (Map<String, Object> m : staffMembers()) {
            if (r.session.uuid().toString().equals(m.get("uuid"))) listed = true;
        }
        out.put("listed", listed);

        // Trailing slashes are stripped so the page path joins with a single "/". An empty setting
        // gives no page link.
        String site = core.config().string("public-api.site-url", "").replaceAll("/+$", "");
        out.put("page", site.isEmpty() ? null : site + "/staff/" + r.session.name());
        return out;
    }

    /**
     * Saves the staffer's own page; the uuid comes from the session, never from the request.
     */
    private Object saveProfile(Http.Request r) throws SQLException {
        // Every run of whitespace, newlines included, becomes one space before the length check,
        // so the 200 limit counts the collapsed text. A single leading or trailing space is kept.
        String about = r.text("about").replaceAll("\\s+", " ");
        if (about.length() > ABOUT_MAX) {
            throw new Http.ApiError(400, "That is more than " + ABOUT_MAX + " characters");
        }

        String favourite = r.text("favourite");
        if (favourite.isEmpty()) {
            // An empty choice clears the favourite rather than being checked against the list.
            favourite = null;
        } else if (!shownServers().contains(favourite)) {
            // Only a server on the public list may be chosen.
            throw new Http.ApiError(400, "Pick one of the servers in the list");
        }

        Long since = null;
        String day = r.text("since");
        if (!day.isEmpty()) {
            LocalDate d;
            try {
                d = LocalDate.parse(day);
            } catch (DateTimeParseException e) {
                throw new Http.ApiError(400, "The date should look like 2024-06-30");
            }
            // Today is accepted. Any later day is refused, as is any day before the fixed earliest
            // date.
            if (d.isAfter(LocalDate.now(Times.zoneId())) || d.isBefore(LocalDate.of(2009, 5, 17))) {
                throw new Http.ApiError(400, "That date cannot be right");
            }
            // Saved as the start of that day in the same zone that myProfile reads it back in.
            since = d.atStartOfDay(Times.zoneId()).toInstant().toEpochMilli();
        }

        String uuid = r.session.uuid().toString();
        try (Connection c = core.database().connection()) {
            // One row per staffer, keyed by uuid. A second save overwrites every field, so an
            // empty about or date replaces the old one.
            Sql.update(c, "INSERT INTO staff_profiles (uuid, about, favourite_server, team_since, updated_at) "
                            + "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE about = VALUES(about), "
                            + "favourite_server = VALUES(favourite_server), team_since = VALUES(team_since), "
                            + "updated_at = VALUES(updated_at)",
                    uuid, about, favourite, since, System.currentTimeMillis());
        }
        // Several pages read this, and none of them should keep saying the old thing.
        cache.keySet().removeIf(k -> k.startsWith("staff"));
        core.audit().record(uuid, r.session.name(), AuditLog.Source.PANEL, "profile.edit", r.session.name(), "");
        // Answers with the form as it now reads from the database.
        return myProfile(r);
    }
}
