/*
 * Records each player's connections in the players, ip_history and sessions tables, and serves
 * staff commands that read them back. onLogin upserts the identity row, logs the IP and a new
 * session, and keeps that session's generated id in sessionIds. onBrand, onConnected and onQuit
 * then use that id and the joinedAt start time to fill in the brand, first server, end time and
 * playtime. Both maps are keyed by player UUID, filled on login and emptied on disconnect. The
 * static alts query links accounts through shared IPs and feeds the login alert, /profile and
 * /alts, while a daily task deletes rows older than the retention window.
 */
package tech.quavonex.core.module.playerdata;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerClientBrandEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsHook;
import tech.quavonex.core.lang.Lang;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.PlayerLookup;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Durations;
import tech.quavonex.core.util.Pager;
import tech.quavonex.core.util.Times;

/**
 * Tracks who connects from where (sessions + ip_history), finds alternate accounts, and hosts the
 * staff look-up commands: /profile, /sessions, /alts, /find, /goto, /staff, /note and /notes.
 */
public final class PlayerDataModule extends AbstractModule {

    /** Another account seen on the same IP — an alternate-account candidate. */
    public record Alt(UUID uuid, String name, long lastSeen, boolean banned) {}

    /**
     * Login time in epoch milliseconds for each online player. onQuit turns it into played time,
     * and /profile adds the running span of the current visit to stored playtime. Event handlers
     * and future callbacks both read and write it, hence the concurrent map.
     */
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
    /**
     * Database id of each online player's open sessions row. It is set only inside onLogin's async
     * database work, so a brand or server event that arrives before that work finishes finds no
     * entry here; onLogin covers that gap by checking brand and server itself after the insert.
     */
    private final Map<UUID, Long> sessionIds = new ConcurrentHashMap<>();

    public PlayerDataModule(QuavonexCore core) {super(core);}

    @Override
    public String id() {
        return "player-data";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        listen(this);

        // Players already online when the module is enabled.
        long now = System.currentTimeMillis();
        // Players already online get the enable time as their start, so time they played before
        // enabling is not counted. putIfAbsent keeps any value onLogin has already stored. These
        // players get no session id, so onQuit adds their playtime but closes no session row.
        core.proxy().getAllPlayers().forEach(pl -> this.joinedAt.putIfAbsent(pl.getUniqueId(), now));

        // The first purge runs one minute after enabling, then every 24 hours.
        task(core.proxy().getScheduler().buildTask(core, this::purgeOldLogs)
                .delay(1, TimeUnit.MINUTES).repeat(24, TimeUnit.HOURS).schedule());

        // Each command is built from a permission node, a usage name and a handler; the strings
        // after it are the command name and its aliases, for example /whois for /profile.
        command(StaffCommand.of(core, "shottycore.profile",
                "profile", this::profile), "profile", "whois");
        command(StaffCommand.of(core, "shottycore.sessions",
                "sessions", this::sessions), "sessions");
        command(StaffCommand.of(core, "shottycore.alts", "alts", this::alts), "alts", "checkalts");
        command(StaffCommand.of(core, "shottycore.find", "find", this::find), "find");
        command(StaffCommand.of(core, "shottycore.goto", "goto", this::goTo), "goto");
        // The extra lambda always returns an empty list, since /staff takes no arguments.
        command(StaffCommand.of(core, "shottycore.stafflist",
                "staff", this::staffList, (s, a) -> List.of()), "staff", "stafflist");
        // /note and /notes share one permission node, so anyone who can read notes can also add
        // them.
        command(StaffCommand.of(core, "shottycore.notes", "note", this::note), "note");
        command(StaffCommand.of(core, "shottycore.notes", "notes", this::notes), "notes");
    }

    // --- recording --------------------------------------------------------------------------

    /** Every join lands here: upsert the identity row, log the IP + session, spot alts. */
    @Subscribe
    public void onLogin(PostLoginEvent event) {
        final Player pl = event.getPlayer();
        final long now = System.currentTimeMillis();
        // Unlike the putIfAbsent in enable, a real login always overwrites the start time.
        this.joinedAt.put(pl.getUniqueId(), now);

        final String uuid = pl.getUniqueId().toString();
        final String name = pl.getUsername();
        // The IP, protocol and virtual host are captured here, before the async work, so the
        // lambda uses the values from this login. The host is null when the client reported no
        // virtual host.
        final String ip = PlayerLookup.ipOf(pl);
        final int protocol = pl.getProtocolVersion().getProtocol();
        final String host = pl.getVirtualHost().map(h -> h.getHostString()).orElse(null);

        core.database().async(c -> {
            // Upsert in MySQL syntax: first_seen is written only on the first insert, because the
            // update clause leaves it out, while name, last_seen, last_ip and protocol always
            // follow the newest login.
            Sql.update(c, """
                INSERT INTO players (uuid, name, first_seen, last_seen, last_ip, protocol) VALUES (?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen),
                                        last_ip = VALUES(last_ip), protocol = VALUES(protocol)""",
                uuid, name, now, now, ip, protocol);
            // If a row with this key already exists, only last_seen moves forward and times counts
            // one more login; a new row starts at times = 1.
            Sql.update(c, """
                INSERT INTO ip_history (uuid, ip, first_seen, last_seen, times) VALUES (?, ?, ?, ?, 1)
                ON DUPLICATE KEY UPDATE last_seen = VALUES(last_seen), times = times + 1""",
                uuid, ip, now, now);
            // Sql.insert yields the new row's id, which is stored next so later brand, server and
            // quit events can address this row.
            final long session = Sql.insert(c,
                "INSERT INTO sessions (uuid, ip, virtual_host, protocol, joined_at) VALUES (?, ?, ?, ?, ?)",
                uuid, ip, host, protocol, now);
            this.sessionIds.put(pl.getUniqueId(), session);
            // Record the brand on the session if the client has already sent a non-blank one.
            final String brand = pl.getClientBrand();
            if (brand != null && !brand.isBlank()) {
                // Brands longer than 64 characters are cut to 64, the same limit onBrand applies.
                Sql.update(c, "UPDATE sessions SET client_brand = ? WHERE id = ?",
                    brand.length() > 64 ? brand.substring(0, 64) : brand, session);
            }
            // Likewise catches the server reached during that gap: onConnected found no session id,
            // and its players update may have run before the row existed.
            final String server = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
            if (server != null) {
                Sql.update(c, "UPDATE players SET last_server = ? WHERE uuid = ?", server, uuid);
                Sql.update(c, "UPDATE sessions SET first_server = ? WHERE id = ? AND first_server IS NULL",
                    server, session);
            }
            // The alt lookup runs after this login's ip_history write, so the current IP already
            // counts. The list becomes the future's result for the alert below.
            return alts(c, uuid);
        }).thenAccept(alts -> {
            // Only alts under a live ban trigger an alert, and the config switch defaults to on.
            // Example: with alts A (banned) and B (not banned), staff get one alert that names
            // only A.
            List<Alt> banned = alts.stream().filter(Alt::banned).toList();
            if (!banned.isEmpty() && core.config().bool("player-data.alert-banned-alts", true)) {
                core.notifyStaff("shottycore.alts.alerts",
                    core.lang().get("alts.alert",
                        StaffCommand.p("player", name),
                        StaffCommand.p("alts", banned.stream().map(Alt::name)
                            .collect(Collectors.joining(", ")))));
            }
        });

        // This is published straight away, not after the database writes, so listeners can see the
        // join before the rows exist.
        this.core.bus().publish("player.join", "uuid", uuid, "name", name);
    }

    /**
     * The client brand ("vanilla", "fabric", "forge", "lunarclient", ...) may arrive after login;
     * store it on the player row and the current session row when it does.
     */
    @Subscribe
    public void onBrand(PlayerClientBrandEvent event) {
        final String uuid = event.getPlayer().getUniqueId().toString();
        // A null or whitespace-only brand is ignored, so a later blank brand never clears a stored
        // one. Other brands are stripped, then cut to 64 characters.
        final String brand = event.getBrand() == null ? null : event.getBrand().strip();
        if (brand == null || brand.isEmpty()) {
            return;
        }
        final String clean = brand.length() > 64 ? brand.substring(0, 64) : brand;
        // The session id is read now, outside the async work. If onLogin's insert has not finished
        // yet, it is null and only the players row is updated; onLogin then writes the session
        // brand itself.
        final Long session = this.sessionIds.get(event.getPlayer().getUniqueId());
        core.database().async(c -> {
            Sql.update(c, "UPDATE players SET client_brand = ? WHERE uuid = ?", clean, uuid);
            if (session != null) {
                Sql.update(c, "UPDATE sessions SET client_brand = ? WHERE id = ?", clean, session);
            }
            return null;
        });
    }

    @Subscribe
    public void onConnected(ServerConnectedEvent event) {
        final String uuid = event.getPlayer().getUniqueId().toString();
        final String server = event.getServer().getServerInfo().getName();
        // last_server always follows the newest server, but first_server is written only while
        // still NULL. Example: a player who goes from lobby to game keeps lobby as the session's
        // first server.
        final Long session = this.sessionIds.get(event.getPlayer().getUniqueId());
        core.database().async(c -> {
            Sql.update(c, "UPDATE players SET last_server = ? WHERE uuid = ?", server, uuid);
            if (session != null) {
                Sql.update(c, "UPDATE sessions SET first_server = ? WHERE id = ? AND first_server IS NULL",
                    server, session);
            }
            return null;
        });
        this.core.bus().publish("player.server", "uuid", uuid,
            "name", event.getPlayer().getUsername(), "server", server);
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        final UUID id = event.getPlayer().getUniqueId();
        // Both entries are removed first so the maps never keep disconnected players. A missing
        // joinedAt entry means no start time was ever recorded, and then nothing is written or
        // published.
        final Long joined = this.joinedAt.remove(id);
        final Long session = this.sessionIds.remove(id);
        if (joined == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Math.max keeps a clock step backwards from producing a negative span that would subtract
        // from playtime_ms.
        final long played = Math.max(0, now - joined);
        core.database().async(c -> {
            Sql.update(c,
                "UPDATE players SET last_seen = ?, playtime_ms = playtime_ms + ? WHERE uuid = ?",
                now, played, id.toString());
            if (session != null) {
                // Sessions without a recorded id, such as those of players who were online when
                // the module was enabled, stay without left_at.
                Sql.update(c, "UPDATE sessions SET left_at = ? WHERE id = ?", now, session);
            }
            return null;
        });
        this.core.bus().publish("player.quit", "uuid", id.toString(), "name", event.getPlayer().getUsername());
    }

    /** Runs daily: drops data past the configured retention window (0 = keep forever). */
    void purgeOldLogs() {
        // retention-days defaults to 90. A value of 0 or below skips all age-based deletes.
        // Example: 90 days gives a cutoff of now minus 7,776,000,000 ms.
        final int days = core.config().integer("retention-days", 90);
        final long now = System.currentTimeMillis();
        core.database().async(c -> {
            int removed = 0;
            if (days > 0) {
                final long cutoff = now - TimeUnit.DAYS.toMillis(days);
                removed += Sql.update(c, "DELETE FROM sessions WHERE joined_at < ?", cutoff);
                removed += Sql.update(c, "DELETE FROM ip_history WHERE last_seen < ?", cutoff);
                removed += Sql.update(c, "DELETE FROM chat_log WHERE created_at < ?", cutoff);
                // MonitorModule.purge runs on the same connection with the same cutoff, and its
                // returned value is added to the total.
                removed += MonitorModule.purge(c, cutoff);
            }
            // Expired panel_sessions rows are dropped on every run, whatever the retention
            // setting. They are not added to removed, so a run that only clears these writes no
            // log line.
            Sql.update(c, "DELETE FROM panel_sessions WHERE expires_at < ?", now);
            if (removed > 0) {
                // The count sums rows from every table above, so it is not a per-table figure.
                core.logger().info("Retention clean-up removed {} rows older than {} days", removed, days);
            }
            return removed;
        });
    }

    // --- alt detection ----------------------------------------------------------------------

    /** Accounts ever seen on the same IP. */
    public static List<Alt> alts(Connection c, String uuid) throws SQLException {
        final long now = System.currentTimeMillis();
        // The self-join on ip_history finds each uuid that shares any recorded IP with this
        // player, and the player is excluded. banned is true when an active BAN has no expiry or
        // expires after now. Results are newest last_seen first and capped at 50. IP rows removed
        // by retention no longer link accounts.
        return Sql.query(c, """
            SELECT p.uuid, p.name, p.last_seen,
                   EXISTS (SELECT 1 FROM punishments b WHERE b.target_uuid = p.uuid AND b.type = 'BAN' AND b.active
                           AND (b.expires_at IS NULL OR b.expires_at > ?)) AS banned
            FROM players p
            WHERE p.uuid <> ? AND p.uuid IN (
                SELECT other.uuid FROM ip_history mine JOIN ip_history other ON other.ip = mine.ip WHERE mine.uuid = ?)
            ORDER BY p.last_seen DESC LIMIT 50""",
            rs -> new Alt(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getLong(3), rs.getBoolean(4)),
            now, uuid, uuid);
    }

    // --- display helpers ---------------------------------------------------------------------

    private static String versionName(int protocol) {
        try {
            // A known protocol shows the newest version name it covers. An unknown protocol, or
            // any runtime exception from the lookup, falls back to text such as "protocol 999".
            final ProtocolVersion v = ProtocolVersion.getProtocolVersion(protocol);
            return v.isUnknown() ? "protocol " + protocol : v.getMostRecentSupportedVersion();
        } catch (RuntimeException e) {
            return "protocol " + protocol;
        }
    }

    private String serverOf(UUID uuid) {
        // Returns null when the player is not on this proxy or is connected to no backend server.
        return core.proxy().getPlayer(uuid)
            .flatMap(Player::getCurrentServer)
            .map(s -> s.getServerInfo().getName())
            .orElse(null);
    }

    // --- /profile ---------------------------------------------------------------------------

    private record Profile(String name, long firstSeen, long lastSeen, String lastServer,
                           String lastIp, int protocol, String brand, String country, long playtime,
                           long bans, long mutes, long warns, long kicks,
                           boolean banned, boolean muted, String watchNote, boolean watched,
                           List<Alt> alts, long reports) {}

    private void profile(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        // This is checked before the lookup because every query below needs the database.
        if (core.database() == null) {
            src.sendMessage(core.lang().get("no-database"));
            return;
        }
        // The lookup resolves the argument to a target whether or not that player is online; every
        // reply is sent from its callback.
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            final Target t = found.get();
            final String uuid = t.uuid().toString();
            final long now = System.currentTimeMillis();

            // Sql.one maps the players row, and its mapping lambda runs the remaining queries on
            // the same connection. They therefore run only when the row exists, and an empty
            // result means the player was never recorded.
            core.database().async(c -> Sql.one(c, "SELECT * FROM players WHERE uuid = ?", rs -> {
                final Map<String, Long> counts = new HashMap<>();
                // Per-type totals include inactive and expired punishments; a type with no rows
                // defaults to 0 below.
                for (Map.Entry<String, Long> row : Sql.query(c, """
                    SELECT type, COUNT(*) FROM punishments WHERE target_uuid = ? GROUP BY type""",
                    r -> Map.entry(r.getString(1), r.getLong(2)), uuid)) {
                    counts.put(row.getKey(), row.getValue());
                }
                // The banned and muted flags use a separate check that counts only active
                // punishments with no expiry or an expiry after now.
                final boolean banned = Sql.count(c, """
                    SELECT COUNT(*) FROM punishments WHERE target_uuid = ? AND type = 'BAN' AND active
                      AND (expires_at IS NULL OR expires_at > ?)""", uuid, now) > 0;
                final boolean muted = Sql.count(c, """
                    SELECT COUNT(*) FROM punishments WHERE target_uuid = ? AND type = 'MUTE' AND active
                      AND (expires_at IS NULL OR expires_at > ?)""", uuid, now) > 0;
                // COALESCE turns a NULL note into an empty string, so any watchlist row gives a
                // present Optional. watched follows whether the row exists, and an empty note is
                // shown as "-".
                final Optional<String> note = Sql.one(c,
                    "SELECT COALESCE(note, '') FROM watchlist WHERE uuid = ?", r -> r.getString(1), uuid);
                final long reports = Sql.count(c, "SELECT COUNT(*) FROM reports WHERE target_uuid = ?", uuid);
                return new Profile(rs.getString("name"), rs.getLong("first_seen"), rs.getLong("last_seen"),
                    rs.getString("last_server"), rs.getString("last_ip"), rs.getInt("protocol"),
                    rs.getString("client_brand"), rs.getString("country"), rs.getLong("playtime_ms"),
                    counts.getOrDefault("BAN", 0L), counts.getOrDefault("MUTE", 0L),
                    counts.getOrDefault("WARN", 0L), counts.getOrDefault("KICK", 0L),
                    banned, muted, note.orElse(null), note.isPresent(), alts(c, uuid), reports);
            }, uuid)).thenAccept(row -> {
                if (row.isEmpty()) {
                    src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                    return;
                }
                final Profile pr = row.get();
                final String server = serverOf(t.uuid());
                // Only the current visit of an online player is added. Example: a login 10 minutes
                // ago adds 600,000 ms to the stored playtime before formatting.
                final long live = server != null && this.joinedAt.containsKey(t.uuid())
                    ? now - this.joinedAt.get(t.uuid()) : 0L;

                final Lang lang = core.lang();
                src.sendMessage(lang.get("profile.header", StaffCommand.p("player", pr.name())));
                src.sendMessage(server != null
                    ? lang.get("profile.online", StaffCommand.p("server", server))
                    : lang.get("profile.offline",
                    StaffCommand.p("ago", Times.ago(pr.lastSeen())),
                    StaffCommand.p("server", pr.lastServer() == null ? "?" : pr.lastServer())));
                src.sendMessage(lang.get("profile.uuid", StaffCommand.p("uuid", uuid)));
                src.sendMessage(lang.get("profile.joined",
                    StaffCommand.p("first", Times.date(pr.firstSeen())),
                    StaffCommand.p("playtime", Durations.format(pr.playtime() + live))));
                src.sendMessage(lang.get("profile.client",
                    StaffCommand.p("brand", pr.brand() == null ? "unknown" : pr.brand()),
                    StaffCommand.p("version", versionName(pr.protocol()))));
                // The IP and country lines need the same permission that /sessions uses to show
                // IPs.
                if (src.hasPermission("shottycore.sessions.ip")) {
                    src.sendMessage(lang.get("profile.ip",
                        StaffCommand.p("ip", pr.lastIp() == null ? "?" : pr.lastIp()),
                        StaffCommand.p("country", pr.country() == null ? "?" : pr.country())));
                }
                src.sendMessage(lang.get("profile.punishments",
                    StaffCommand.p("bans", pr.bans()), StaffCommand.p("mutes", pr.mutes()),
                    StaffCommand.p("warns", pr.warns()), StaffCommand.p("kicks", pr.kicks()),
                    StaffCommand.p("reports", pr.reports()),
                    Placeholder.parsed("state", pr.banned() ? lang.raw("profile.state-banned")
                        : pr.muted() ? lang.raw("profile.state-muted") : lang.raw("profile.state-clean"))));
                // At most six alts are listed inline; altLine adds a "more" entry for the rest.
                if (!pr.alts().isEmpty()) {
                    src.sendMessage(lang.get("profile.alts",
                        StaffCommand.p("count", pr.alts().size()),
                        Placeholder.component("alts", altLine(pr.alts(), 6))));
                }
                if (pr.watched()) {
                    src.sendMessage(lang.get("profile.watched",
                        StaffCommand.p("note", pr.watchNote().isEmpty() ? "-" : pr.watchNote())));
                }
                src.sendMessage(lang.get("profile.actions", StaffCommand.p("player", pr.name())));
            });
        });
    }

    private Component altLine(List<Alt> alts, int max) {
        Component out = Component.empty();
        int shown = 0;
        for (Alt a : alts) {
            // Stops after max entries. The template key is chosen in order: banned first, then
            // online on this proxy, then offline.
            if (shown == max) {
                break;
            }
            final String key = a.banned() ? "alts.entry-banned"
                : core.proxy().getPlayer(a.uuid()).isPresent() ? "alts.entry-online" : "alts.entry-offline";
            // A comma goes before every entry except the first; the post-increment counts the
            // entry either way.
            if (shown++ > 0) {
                out = out.append(Component.text(", "));
            }
            out = out.append(core.lang().get(key,
                StaffCommand.p("player", a.name()), StaffCommand.p("ago", Times.ago(a.lastSeen()))));
        }
        // Example: 9 alts with max 6 show six entries followed by "more" with a count of 3.
        // Because alts returns at most 50 rows, /alts with max 40 shows at most 40 entries and 10
        // more.
        if (alts.size() > max) {
            out = out.append(core.lang().get("alts.more",
                StaffCommand.p("count", alts.size() - max)));
        }
        return out;
    }

    // --- /alts ------------------------------------------------------------------------------

    private void alts(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        if (core.database() == null) {
            src.sendMessage(core.lang().get("no-database"));
            return;
        }
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            final Target t = found.get();
            // The alt list is printed whole on one line, up to 40 entries, followed by a legend
            // line.
            core.database().async(c -> alts(c, t.uuid().toString())).thenAccept(list -> {
                if (list.isEmpty()) {
                    src.sendMessage(core.lang().get("alts.none", StaffCommand.p("player", t.name())));
                    return;
                }
                src.sendMessage(core.lang().get("alts.header",
                    StaffCommand.p("player", t.name()), StaffCommand.p("count", list.size())));
                src.sendMessage(core.lang().get("alts.line", Placeholder.component("alts", altLine(list, 40))));
                src.sendMessage(core.lang().get("alts.legend"));
            });
        });
    }

    // --- /sessions --------------------------------------------------------------------------

    private record SessionRow(String ip, String host, int protocol, String brand, String server,
                              long joined, Long left) {}

    private void sessions(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        if (core.database() == null) {
            src.sendMessage(core.lang().get("no-database"));
            return;
        }
        // The page number is taken from the arguments after the player name and drives both the
        // query offset and the footer.
        final int page = StaffCommand.page(args, 1);
        final boolean showIp = src.hasPermission("shottycore.sessions.ip");
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            final Target t = found.get();
            final String uuid = t.uuid().toString();
            core.database().async(c -> {
                // The total is counted separately because the listing is limited to Pager.SIZE
                // rows; the footer needs the full count to show the page range.
                final long total = Sql.count(c, "SELECT COUNT(*) FROM sessions WHERE uuid = ?", uuid);
                final List<SessionRow> rows = Sql.query(c, """
                        SELECT ip, virtual_host, protocol, client_brand, first_server, joined_at, left_at
                        FROM sessions WHERE uuid = ? ORDER BY joined_at DESC LIMIT ? OFFSET ?""",
                    rs -> new SessionRow(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4),
                        rs.getString(5), rs.getLong(6), Sql.nullableLong(rs, "left_at")),
                    uuid, Pager.SIZE, Pager.offset(page));
                return Map.entry(total, rows);
            }).thenAccept(res -> {
                // A total of 0 means the player has no sessions at all. A page past the end still
                // prints the header and footer with no lines in between.
                if (res.getKey() == 0) {
                    src.sendMessage(core.lang().get("sessions.none", StaffCommand.p("player", t.name())));
                    return;
                }
                src.sendMessage(core.lang().get("sessions.header", StaffCommand.p("player", t.name())));
                final long now = System.currentTimeMillis();
                for (SessionRow s : res.getValue()) {
                    // A row without left_at shows "online now" only while the target is online,
                    // otherwise "?". Closed sessions show at least one second, so very short ones
                    // never display as zero.
                    final String length = s.left() == null
                        ? (t.online() ? "online now" : "?")
                        : Durations.format(Math.max(1000, s.left() - s.joined()));
                    // The ip placeholder is passed either way; the viewer's permission only
                    // decides which line template is used.
                    src.sendMessage(core.lang().get(showIp ? "sessions.line-ip" : "sessions.line",
                        StaffCommand.p("date", Times.shortDate(s.joined())),
                        StaffCommand.p("length", length),
                        StaffCommand.p("server", s.server() == null ? "-" : s.server()),
                        StaffCommand.p("version", versionName(s.protocol())),
                        StaffCommand.p("brand", s.brand() == null ? "?" : s.brand()),
                        StaffCommand.p("ip", s.ip())));
                }
                src.sendMessage(Pager.footer(core.lang(), "/sessions " + t.name(), page, res.getKey()));
            });
        });
    }

    // --- /find, /goto, /staff ---------------------------------------------------------------

    private void find(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        // Only players connected to this proxy are found. A player on the proxy but on no backend
        // server is reported as offline, because serverOf returns null.
        final Optional<Player> target = core.proxy().getPlayer(args[0]);
        final String server = target.map(Player::getUniqueId).map(this::serverOf).orElse(null);
        if (server == null) {
            src.sendMessage(core.lang().get("find.offline", StaffCommand.p("player", args[0])));
            return;
        }
        src.sendMessage(core.lang().get("find.found",
            StaffCommand.p("player", target.get().getUsername()), StaffCommand.p("server", server)));
    }

    private void goTo(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        if (!(src instanceof Player staff)) {
            src.sendMessage(core.lang().get("players-only"));
            return;
        }
        final Optional<Player> target = core.proxy().getPlayer(args[0]);
        final Optional<RegisteredServer> server = target
            .flatMap(Player::getCurrentServer).map(s -> s.getServer());
        if (server.isEmpty()) {
            src.sendMessage(core.lang().get("find.offline", StaffCommand.p("player", args[0])));
            return;
        }
        final String name = server.get().getServerInfo().getName();
        // The check compares server names. A staff member on no server never matches and is sent
        // as usual.
        if (name.equals(serverOf(staff.getUniqueId()))) {
            src.sendMessage(core.lang().get("goto.same",
                StaffCommand.p("player", target.get().getUsername()), StaffCommand.p("server", name)));
            return;
        }
        src.sendMessage(core.lang().get("goto.sending",
            StaffCommand.p("player", target.get().getUsername()), StaffCommand.p("server", name)));
        // fireAndForget reports no result, so the "sending" message goes out whether or not the
        // connection succeeds.
        staff.createConnectionRequest(server.get()).fireAndForget();
    }

    private void staffList(CommandSource src, String label, String[] args) {
        // The permission that marks staff is configurable; core.canSee then decides, per viewer,
        // which staff may be listed.
        final String perm = core.config().string("player-data.staff-list-permission", "shottycore.staffchat");
        final List<Player> staff = core.proxy().getAllPlayers().stream()
            .filter(candidate -> candidate.hasPermission(perm) && core.canSee(src, candidate))
            .sorted(Comparator.comparing(Player::getUsername, String.CASE_INSENSITIVE_ORDER))
            .toList();
        if (staff.isEmpty()) {
            src.sendMessage(core.lang().get("staff.none"));
            return;
        }
        src.sendMessage(core.lang().get("staff.header", StaffCommand.p("count", staff.size())));
        for (Player pl : staff) {
            final String server = pl.getCurrentServer()
                .map(s -> s.getServerInfo().getName()).orElse("?");
            // Members in staff mode get their own line template. The prefix comes from LuckPerms
            // only when the hook is available, otherwise it is empty.
            src.sendMessage(core.lang().get(
                core.staffMode().contains(pl.getUniqueId()) ? "staff.line-staffmode" : "staff.line",
                Placeholder.component("prefix", core.hasLuckPerms()
                    ? LuckPermsHook.prefix(pl.getUniqueId()) : Component.empty()),
                StaffCommand.p("player", pl.getUsername()),
                StaffCommand.p("server", server)));
        }
    }

    // --- /notes / /note ---------------------------------------------------------------------

    /** Stores a staff note (cut to 1024 characters) and records it in the audit log. */
    public CompletableFuture<Long> addNote(Actor staff, UUID target, String targetName, String text) {
        // The note is cut to 1024 characters before the insert, and the audit entry gets the cut
        // text. The audit is recorded only after the insert completes; if the insert fails,
        // thenApply is skipped and the returned future completes exceptionally.
        final String note = text.length() > 1024 ? text.substring(0, 1024) : text;
        return core.database().insert("""
                INSERT INTO notes (target_uuid, author_uuid, author_name, note, created_at)
                VALUES (?, ?, ?, ?, ?)""",
            target, staff.uuidString(), staff.name(), note, System.currentTimeMillis())
            .thenApply(id -> {
                core.audit().record(staff, "note.add", targetName, note);
                return id;
            });
    }

    private void note(CommandSource src, String label, String[] args) {
        // At least two arguments are needed: the target name plus at least one word of note text,
        // which is joined from the second argument onwards.
        StaffCommand.need(args.length >= 2);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            addNote(Actor.of(src), found.get().uuid(), found.get().name(), StaffCommand.join(args, 1))
                .thenRun(() -> src.sendMessage(core.lang().get("notes.added",
                    StaffCommand.p("player", found.get().name()))));
        });
    }

    private void notes(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            // Only the newest 15 notes are shown, with no paging. The date is formatted while the
            // rows are read, so each row becomes author, text and date strings.
            core.database().query("""
                    SELECT author_name, note, created_at FROM notes
                    WHERE target_uuid = ? ORDER BY created_at DESC LIMIT 15""",
                rs -> new String[]{rs.getString(1), rs.getString(2), Times.shortDate(rs.getLong(3))},
                found.get().uuid()).thenAccept(rows -> {
                if (rows.isEmpty()) {
                    src.sendMessage(core.lang().get("notes.none", StaffCommand.p("player", found.get().name())));
                    return;
                }
                src.sendMessage(core.lang().get("notes.header",
                    StaffCommand.p("player", found.get().name()), StaffCommand.p("count", rows.size())));
                for (String[] r : rows) {
                    src.sendMessage(core.lang().get("notes.line",
                        StaffCommand.p("staff", r[0]), StaffCommand.p("note", r[1]), StaffCommand.p("date", r[2])));
                }
            });
        });
    }
}
