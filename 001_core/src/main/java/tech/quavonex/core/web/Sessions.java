package tech.quavonex.core.web;

import com.velocitypowered.api.proxy.Player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsHook;

/**
 * Everything about who is signed in.
 *
 * A session either belongs to a player who logged in with their own browser (kind FULL —
 * listed on the Sessions tab, revocable one at a time), or is a handoff session
 * (kind SETUP — lives minutes, never listed, and can be upgraded to FULL in place).
 * Tokens are stored only as SHA-256 hashes.
 *
 * Permission checks ask the player directly when they are on this proxy; otherwise LuckPerms
 * is asked, with a short-TTL cache. Without LuckPerms an offline player has no permissions.
 */
final class Sessions {

    /**
     * These values are stored in the kind column. list() shows only FULL rows.
     */
    static final String FULL = "full";
    static final String SETUP = "setup";

    /** A stored session; {@link #id()} is the public prefix of the token hash used to address it. */
    record Session(String tokenHash, UUID uuid, String name, long expiresAt,
                   long createdAt, long lastUsed, String kind, boolean shortLived) {
        boolean full() { return FULL.equals(kind); }
        /**
         * Ids are the first 16 lowercase hex characters of the hash, 64 bits. endOne relies on
         * exactly this format for its prefix match.
         */
        String id() { return tokenHash.substring(0, 16); }
    }

    record Identity(UUID uuid, String name) {}

    private record Code(String code, UUID uuid, String name, long expiresAt, AtomicInteger wrong) {}

    private record PermCheck(boolean allowed, long at) {}

    static final long CODE_LIFETIME = TimeUnit.MINUTES.toMillis(5);
    private static final int MAX_WRONG_GUESSES = 5;
    private static final long PERM_CACHE = TimeUnit.SECONDS.toMillis(60);
    private static final long SETUP_LIFETIME = TimeUnit.MINUTES.toMillis(30);
    /** last_used is throttled to a DB write per TOUCH_EVERY per active session. */
    private static final long TOUCH_EVERY = TimeUnit.MINUTES.toMillis(5);
    /** Column order read by {@link #read}. */
    private static final String COLUMNS =
            "token_hash, uuid, name, expires_at, created_at, last_used, kind, short_lived";

    private final QuavonexCore core;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> cache = new ConcurrentHashMap<>();
    private final Map<String, PermCheck> perms = new ConcurrentHashMap<>();

    Sessions(QuavonexCore core) {
        this.core = core;
    }

    /* --------------------------------------------------------- lifetimes */

    private long idle() {
        // Configured values below 1 are raised to 1.
        return TimeUnit.DAYS.toMillis(Math.max(1, core.config().integer("web-panel.session-days", 30)));
    }

    private long longest() {
        return TimeUnit.DAYS.toMillis(Math.max(1, core.config().integer("web-panel.session-max-days", 90)));
    }

    private long shared() {
        return TimeUnit.HOURS.toMillis(Math.max(1, core.config().integer("web-panel.session-hours", 12)));
    }

    /** Max-Age for the cookie — permanent full sessions get their longest allowed life, others 0. */
    long cookieSeconds(Session s) {
        // 90 maximum days give 7,776,000 seconds.
        return s.shortLived() || !s.full() ? 0 : longest() / 1000;
    }

    /* ------------------------------------------------------------- codes */

    /** A fresh six-digit code, replacing any unused one for that name. */
    String newCode(UUID uuid, String name) {
        // Leading zeros are kept, so 42 becomes "000042" and every code is six characters.
        String code = String.format("%06d", random.nextInt(1_000_000));
        // Keyed by the lowercased name, so each name has at most one pending code. useCode
        // lowercases the same way.
        codes.put(name.toLowerCase(Locale.ROOT),
                new Code(code, uuid, name, System.currentTimeMillis() + CODE_LIFETIME, new AtomicInteger()));
        return code;
    }

    /**
     * Consume a code; a correct guess removes it, too many wrong guesses burn it. Names are
     * matched case-insensitively.
     */
    Optional<Identity> useCode(String name, String code) {
        final String key = name.toLowerCase(Locale.ROOT);
        Code pending = codes.get(key);
        // An expired code is removed when its name is next tried.
        if (pending == null || pending.expiresAt() < System.currentTimeMillis()) {
            codes.remove(key);
            return Optional.empty();
        }
        // The comparison is constant-time, and inputs of different lengths simply compare unequal.
        if (!MessageDigest.isEqual(pending.code().getBytes(StandardCharsets.UTF_8),
                code.getBytes(StandardCharsets.UTF_8))) {
            // Every wrong guess counts against the pending code. The fifth wrong guess removes it,
            // so a correct guess after four misses still works.
            if (pending.wrong().incrementAndGet() >= MAX_WRONG_GUESSES) codes.remove(key);
            return Optional.empty();
        }
        codes.remove(key);
        return Optional.of(new Identity(pending.uuid(), pending.name()));
    }

    /* ----------------------------------------------------------- lifecycle */

    /** Create a session; returns the raw token (never stored) and the row. */
    Map.Entry<String, Session> create(UUID uuid, String name, String ip, String userAgent,
                                      String kind, boolean shortLived) throws SQLException {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        long now = System.currentTimeMillis();
        // Setup sessions always get 30 minutes, whatever shortLived says. Shared ones get the
        // configured hours, and permanent ones the shorter of the idle and maximum lifetimes.
        long expires = now + (SETUP.equals(kind) ? SETUP_LIFETIME
                : shortLived ? shared() : Math.min(idle(), longest()));
        Session session = new Session(sha256(token), uuid, name, expires, now, now, kind, shortLived);

        // The stored user agent is capped at 250 characters.
        String agent = userAgent == null ? null
                : userAgent.length() > 250 ? userAgent.substring(0, 250) : userAgent;
        try (Connection c = core.database().connection()) {
            // Expired rows are swept on every new session.
            Sql.update(c, "DELETE FROM panel_sessions WHERE expires_at < ?", now);
            Sql.update(c, "INSERT INTO panel_sessions (token_hash, uuid, name, created_at, expires_at, last_ip, "
                            + "last_used, user_agent, kind, short_lived) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    session.tokenHash(), uuid, name, now, expires, ip, now, agent, kind, shortLived);
        }
        // The session is cached only after the insert succeeded.
        cache.put(session.tokenHash(), session);
        return Map.entry(token, session);
    }

    private static Session read(ResultSet rs) throws SQLException {
        long created = rs.getLong(5);
        long used = rs.getLong(6);
        // A zero last_used falls back to created_at, the same rule list() applies below.
        return new Session(rs.getString(1), UUID.fromString(rs.getString(2)),
                rs.getString(3), rs.getLong(4), created, used == 0 ? created : used,
                rs.getString(7), rs.getBoolean(8));
    }

    /** The live session behind a raw cookie token, or empty. Touches last_used (throttled). */
    Optional<Session> find(String token) throws SQLException {
        return find(token, null);
    }

    Optional<Session> find(String token, String ip) throws SQLException {
        // A raw token is 32 random bytes in unpadded base64url, which is 43 characters. Anything
        // far outside that is rejected before it is hashed or looked up.
        if (token == null || token.length() < 20 || token.length() > 100) return Optional.empty();
        String hash = sha256(token);
        Session s = cache.get(hash);
        if (s == null) {
            try (Connection c = core.database().connection()) {
                s = Sql.one(c, "SELECT " + COLUMNS + " FROM panel_sessions WHERE token_hash = ?",
                        Sessions::read, hash).orElse(null);
            }
            if (s != null) cache.put(hash, s);
        }
        if (s == null) return Optional.empty();
        long now = System.currentTimeMillis();
        // An expired session is removed from both the cache and the table on first sight.
        if (s.expiresAt() < now) {
            end(s);
            return Optional.empty();
        }
        // Expiry is recomputed at most once per TOUCH_EVERY. Example: with 30 idle days and a
        // 90-day maximum, a session created on day 0 and used on day 80 gets min(day 90, day 110),
        // so it ends on day 90.
        if (now - s.lastUsed() > TOUCH_EVERY) {
            // Activity keeps a permanent session alive, but never past its hard maximum.
            long expires = s.full() && !s.shortLived()
                    ? Math.min(s.createdAt() + longest(), now + idle())
                    : s.expiresAt();
            Session touched = new Session(s.tokenHash(), s.uuid(), s.name(), expires,
                    s.createdAt(), now, s.kind(), s.shortLived());
            cache.put(hash, touched);
            // The address is written only alongside a touch, so at most once per TOUCH_EVERY.
            if (ip == null) {
                core.database().update(
                        "UPDATE panel_sessions SET last_used = ?, expires_at = ? WHERE token_hash = ?",
                        now, expires, hash);
            } else {
                core.database().update(
                        "UPDATE panel_sessions SET last_used = ?, expires_at = ?, last_ip = ? WHERE token_hash = ?",
                        now, expires, ip, hash);
            }
            s = touched;
        }
        return Optional.of(s);
    }

    /** Promote a setup-handoff session to a real one, in place — same token, same session. */
    Session upgrade(Session s, boolean shortLived) throws SQLException {
        long now = System.currentTimeMillis();
        // created_at restarts at the upgrade, so the hard maximum counts from here and not from
        // the handoff.
        Session full = new Session(s.tokenHash(), s.uuid(), s.name(),
                now + (shortLived ? shared() : Math.min(idle(), longest())), now, now, FULL, shortLived);
        try (Connection c = core.database().connection()) {
            Sql.update(c, "UPDATE panel_sessions SET kind = ?, short_lived = ?, created_at = ?, "
                    + "last_used = ?, expires_at = ? WHERE token_hash = ?",
                    FULL, shortLived, now, now, full.expiresAt(), s.tokenHash());
        }
        cache.put(s.tokenHash(), full);
        return full;
    }

    void end(Session s) throws SQLException {
        cache.remove(s.tokenHash());
        try (Connection c = core.database().connection()) {
            Sql.update(c, "DELETE FROM panel_sessions WHERE token_hash = ?", s.tokenHash());
        }
    }

    /** End every session of a player, everywhere. */
    void endAll(UUID uuid) {
        // The cache is cleared first, and again once the delete is done, so no session read
        // back into it while the delete was pending survives.
        cache.values().removeIf(s -> s.uuid().equals(uuid));
        core.database().update("DELETE FROM panel_sessions WHERE uuid = ?", uuid)
                .thenRun(() -> cache.values().removeIf(s -> s.uuid().equals(uuid)));
    }

    /** The same revocation, with the delete finished before this returns. */
    void endAllNow(UUID uuid) throws SQLException {
        cache.values().removeIf(s -> s.uuid().equals(uuid));
        try (Connection c = core.database().connection()) {
            Sql.update(c, "DELETE FROM panel_sessions WHERE uuid = ?", uuid);
        }
    }

    int endOthers(Session keep) throws SQLException {
        // Returns how many stored sessions were deleted.
        cache.values().removeIf(s -> s.uuid().equals(keep.uuid()) && !s.tokenHash().equals(keep.tokenHash()));
        try (Connection c = core.database().connection()) {
            return Sql.update(c, "DELETE FROM panel_sessions WHERE uuid = ? AND token_hash <> ?",
                    keep.uuid(), keep.tokenHash());
        }
    }

    /** End one session by the public id half — only the player's own. */
    boolean endOne(UUID uuid, String id) throws SQLException {
        // Only 16 lowercase hex characters are accepted, so the LIKE pattern can carry no wildcard
        // of its own. The uuid condition keeps the delete to the player's own sessions.
        if (id == null || !id.matches("[0-9a-f]{16}")) return false;
        cache.values().removeIf(s -> s.uuid().equals(uuid) && s.id().equals(id));
        try (Connection c = core.database().connection()) {
            return Sql.update(c, "DELETE FROM panel_sessions WHERE uuid = ? AND token_hash LIKE ?",
                    uuid, id + "%") > 0;
        }
    }

    /** A player's logins, for their Sessions tab. Setup-handoffs are not logins; never listed. */
    List<Map<String, Object>> list(Session current) throws SQLException {
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            return Sql.query(c, "SELECT token_hash, created_at, last_used, expires_at, last_ip, "
                            + "user_agent, short_lived FROM panel_sessions WHERE uuid = ? AND kind = ? "
                            + "AND expires_at > ? ORDER BY last_used DESC, created_at DESC",
                    rs -> {
                        Map<String, Object> m = new LinkedHashMap<>();
                        String hash = rs.getString(1);
                        Session cached = cache.get(hash);
                        // Uses the same prefix as Session.id(), so listed ids can be passed to
                        // endOne.
                        m.put("id", hash.substring(0, 16));
                        m.put("current", hash.equals(current.tokenHash()));
                        m.put("created_at", rs.getLong(2));
                        // The cached copy carries the latest touch.
                        m.put("last_used", cached != null ? cached.lastUsed()
                                : rs.getLong(3) == 0 ? rs.getLong(2) : rs.getLong(3));
                        m.put("expires_at", cached != null ? cached.expiresAt() : rs.getLong(4));
                        m.put("ip", rs.getString(5));
                        m.put("browser", browser(rs.getString(6)));
                        m.put("shared", rs.getBoolean(7));
                        return m;
                    }, current.uuid(), FULL, now);
        }
    }

    /** A short honest label from a user-agent: "Chrome on Windows", never the raw string. */
    static String browser(String agent) {
        if (agent == null || agent.isBlank()) return "A browser";
        // Order matters here. Edge and Opera agents also contain "Chrome/" and "Safari/", and
        // Chrome agents contain "Safari/".
        String b = agent.contains("Edg/") ? "Edge" : agent.contains("OPR/") ? "Opera"
                : agent.contains("Firefox/") ? "Firefox" : agent.contains("Chrome/") ? "Chrome"
                : agent.contains("Safari/") ? "Safari" : "A browser";
        // Android agents also contain "Linux", and iPhone and iPad agents contain "Mac OS X", so
        // those must be checked first.
        String os = agent.contains("Windows") ? "Windows" : agent.contains("Android") ? "Android"
                : agent.contains("iPhone") || agent.contains("iPad") ? "iOS" : agent.contains("Mac OS X") ? "macOS"
                : agent.contains("CrOS") ? "ChromeOS" : agent.contains("Linux") ? "Linux" : "";
        return os.isEmpty() ? b : b + " on " + os;
    }

    /* ----------------------------------------------------- permission view */

    /** Drop every cached permission check. */
    void forgetPermissions() {
        perms.clear();
    }

    boolean has(Session s, String permission) {
        return has(s.uuid(), permission);
    }

    boolean has(UUID uuid, String permission) {
        // A null permission means nothing is required.
        if (permission == null) return true;
        Optional<Player> online = core.proxy().getPlayer(uuid);
        // An online player is asked directly every time, and nothing is cached for them.
        if (online.isPresent()) return online.get().hasPermission(permission);
        String key = uuid + "|" + permission;
        PermCheck cached = perms.get(key);
        long now = System.currentTimeMillis();
        // Both allowed and denied answers are reused for 60 seconds.
        if (cached != null && now - cached.at() < PERM_CACHE) return cached.allowed();
        boolean allowed = false;
        if (core.hasLuckPerms()) {
            try {
                // This blocks for up to 5 seconds. A timeout or error counts as denied and is
                // cached like any other answer.
                allowed = LuckPermsHook.hasPermission(uuid, permission).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // A failed lookup counts as denied
                allowed = false;
            }
        }
        // Past 5000 entries the whole cache is dropped rather than trimmed.
        if (perms.size() > 5000) perms.clear();
        perms.put(key, new PermCheck(allowed, now));
        return allowed;
    }

    /* ----------------------------------------------------------- helpers */

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
