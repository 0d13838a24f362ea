/*
 * Stores and reviews anticheat flags that backend servers send over the chat guard channel, and
 * kicks players whose alerts add up under a configured rule. A report is decoded in onReport and
 * then follows one of two paths. For an online player it is stored and checked for a kick. For an
 * offline player it is stored only, once a lookup supplies the name. Storing goes through record
 * and then store, which share the open map, keyed by player, lowercased check and server, to fold
 * a repeat into the row it last touched. A staff command pages the stored rows, historyLine
 * condenses recent alerts into one line, and a repeating task deletes rows past the retention
 * period.
 */
package tech.quavonex.core.module.anticheat;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.punish.Punishment;
import tech.quavonex.core.module.punish.PunishmentsModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.PlayerLookup;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Durations;
import tech.quavonex.core.util.Pager;
import tech.quavonex.core.util.Times;

/**
 * Anticheat flag history. Backend servers report flags through the chat guard channel; a repeat of
 * the same check on the same player and server within the merge window folds into the open record,
 * and configured rules can kick the player through the punishments module.
 */
public final class AnticheatModule extends AbstractModule {

    /**
     * One anticheat_flags row as read by map; alerts counts the reports folded into it, and
     * createdAt and lastAt are epoch milliseconds.
     */
    public record Flag(long id, String uuid, String name, String source, String check, int violations,
                       int alerts, String details, String server, long createdAt, long lastAt) {
    }

    /**
     * Permission the staff command is registered under.
     */
    public static final String VIEW = "shottycore.history";
    /**
     * Permission for receiving both flag alerts and auto-kick notices.
     */
    public static final String ALERTS = "shottycore.anticheat.alerts";
    /**
     * Used by the command's SELECT; map reads by column label, so this list must contain every
     * label map asks for.
     */
    public static final String COLUMNS =
            "id, uuid, name, source, check_name, violations, alerts, details, server, created_at, last_at";

    /** The record a repeat of a check can still fold into. */
    private record Open(long rowId, long lastAt) {
    }

    /**
     * Lives only in memory, so after a restart or a disable the first repeat of a check opens a
     * new row instead of folding. Stale entries are dropped only once the map passes 2000 entries
     * in store.
     */
    private final Map<String, Open> open = new ConcurrentHashMap<>();
    /**
     * One tracker for the whole module, so alert counts and quiet periods persist across reports
     * until kicked or tidied.
     */
    private final AutoKick.Tracker kicks = new AutoKick.Tracker();
    /** The actor a kick caused by the anticheat is filed under. */
    private static final Actor ACTOR = new Actor(null, "Anticheat", AuditLog.Source.SYSTEM);

    public AnticheatModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "anticheat";
    }

    @Override
    public boolean onByDefault() {
        return true;
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        // onDisable passes null for the same channel, so the handler must be registered here on
        // every enable.
        core.chatGuard().handler(ChatGuard.ANTICHEAT, this::onReport);
        command(StaffCommand.of(core, VIEW, "anticheat", this::command), "anticheat", "flags", "acflags");
        // First prune two minutes after enabling, then every twelve hours.
        task(core.proxy().getScheduler().buildTask(core, this::prune)
                .delay(2, TimeUnit.MINUTES).repeat(12, TimeUnit.HOURS).schedule());
    }

    @Override
    protected void onDisable() {
        core.chatGuard().handler(ChatGuard.ANTICHEAT, null);
        // After a re-enable, repeats of checks that were open will start fresh rows and trigger
        // fresh alerts.
        open.clear();
    }

    /** How soon a repeat of the same check on the same player folds into the open record. */
    private long mergeMillis() {
        // Negative config values clamp to 0. At 0, a repeat folds only if it arrives in the same
        // millisecond as the last one. The default of 60 gives 60000 ms.
        return TimeUnit.SECONDS.toMillis(Math.max(0, core.config().integer("anticheat.merge-seconds", 60)));
    }

    /** Decodes a flag report and feeds the online path or the late path, whichever applies. */
    private void onReport(ServerConnection from, DataInputStream in) throws IOException {
        // The payload is read in this fixed order: two longs for the UUID, then source, check, an
        // int of violations, and details. A short payload makes these reads throw IOException out
        // of the handler.
        UUID uuid = new UUID(in.readLong(), in.readLong());
        String source = cut(in.readUTF(), 16);
        String check = cut(in.readUTF(), 48);
        // Negative violation counts are stored as 0.
        int violations = Math.max(0, in.readInt());
        String details = cut(in.readUTF(), 255);
        // Every field is read before this test, so a blank check drops the report only after it
        // has been fully consumed.
        if (check.isBlank()) {
            return;
        }
        String server = from.getServerInfo().getName();
        // Only online players can be kicked. Reports about offline players are stored but never
        // reach autoKick.
        Optional<Player> online = core.proxy().getPlayer(uuid);
        if (online.isPresent()) {
            record(uuid, online.get().getUsername(),
                    source.isBlank() ? "Anticheat" : source, check, violations, details, server);
            autoKick(online.get(), check, server);
        } else {
            // If the lookup finds no player, the report is discarded without a log line.
            core.lookup().find(uuid).thenAccept(found -> found.ifPresent(t -> record(
                    uuid, t.name(), source.isBlank() ? "Anticheat" : source,
                    check, violations, details, server)));
        }
    }

    /**
     * The whole write path, exposed so another module can file a flag without going through the
     * protocol. Staff are alerted only when the flag opened a new record.
     */
    public CompletableFuture<Void> record(UUID uuid, String name, String source, String check,
                                          int violations, String details, String server) {
        long now = System.currentTimeMillis();
        // Lowercasing the check lets "Speed" and "speed" fold into one record, but server names
        // are compared as given.
        String key = uuid + "|" + check.toLowerCase(Locale.ROOT) + "|" + server;
        // The timestamp is taken before queueing, so last_at reflects when the report arrived, not
        // when the database got to it.
        return core.database().async(c -> store(c, key, uuid, name, source, check,
                        violations, details, server, now))
                .thenAccept(fresh -> {
                    // Published for merged repeats too; fresh tells listeners which case it was. A
                    // failed store skips this, because the failure goes straight to exceptionally.
                    core.bus().publish("anticheat.flag", "uuid", uuid.toString(), "name", name,
                            "check", check, "violations", violations, "server", server,
                            "fresh", fresh);
                    if (fresh && core.config().bool("anticheat.alert-staff", true)) {
                        alert(uuid, name, source, check, violations, server);
                    }
                })
                .exceptionally(e -> {
                    // The failure is only logged and the returned future completes normally with
                    // null, so callers cannot detect a lost flag.
                    core.logger().warn("Could not store an anticheat flag for {}", name, e);
                    return null;
                });
    }

    /**
     * Folds a repeat into its open record, stores a new row otherwise. Runs off the main thread.
     *
     * @return true when a new row was stored
     */
    private synchronized boolean store(Connection c, String key, UUID uuid, String name,
                                       String source, String check, int violations,
                                       String details, String server, long now) throws SQLException {
        // The method is synchronized on the module, so two concurrent reports with one key cannot
        // both miss the open entry and insert two rows.
        Open current = open.get(key);
        // Example with a 60 s window: the last report at t=1000 ms and this one at t=50000 ms
        // gives a gap of 49000, so it updates; at t=70000 ms the gap is 69000 and a new row is
        // inserted.
        if (current != null && now - current.lastAt() <= mergeMillis()) {
            // Keeps the highest violation count seen, replaces details with the latest report's
            // (blank becomes NULL), and counts one more alert.
            int touched = Sql.update(c, "UPDATE anticheat_flags SET alerts = alerts + 1, "
                            + "violations = GREATEST(violations, ?), details = ?, last_at = ? WHERE id = ?",
                    violations, details.isBlank() ? null : details, now, current.rowId());
            // If no row was updated, for example because it was pruned meanwhile, the report falls
            // through and is inserted as a new record.
            if (touched > 0) {
                open.put(key, new Open(current.rowId(), now));
                return false;
            }
        }
        // A new row starts with one alert, and created_at equals last_at.
        long id = Sql.insert(c, "INSERT INTO anticheat_flags "
                        + "(uuid, name, source, check_name, violations, alerts, details, server, created_at, last_at) "
                        + "VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?)", uuid, name, source, check, violations,
                details.isBlank() ? null : details, server, now, now);
        open.put(key, new Open(id, now));
        // The cleanup runs only above 2000 keys and removes only entries past the window, so many
        // distinct keys inside the window can keep the map above that size.
        if (open.size() > 2000) {
            // Drop whatever the merge window has passed.
            open.entrySet().removeIf(e -> now - e.getValue().lastAt() > mergeMillis());
        }
        return true;
    }

    /**
     * Kicks when a rule closes around this player, through the punishments module so the kick
     * lands on the record. A network without that module still gets the kick, just unrecorded.
     */
    private void autoKick(Player pl, String check, String server) {
        // The gates run in this order: the feature switch, a matching rule (parsed afresh from
        // config on each report), the exempt permission, then the tracker.
        if (!core.config().bool("anticheat.auto-kick.enabled", true)) {
            return;
        }
        Optional<AutoKick.Rule> rule = AutoKick.ruleFor(
                AutoKick.rules(core.config().get("anticheat.auto-kick.rules")), check, server);
        if (rule.isEmpty()) {
            return;
        }
        // Exempt players return before the tracker is told, so their alerts are never counted
        // against them.
        if (pl.hasPermission(AutoKick.EXEMPT)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The tracker records this alert even when it returns no verdict, so later alerts build on
        // it.
        Optional<AutoKick.Verdict> verdict = kicks.alert(pl.getUniqueId(), rule.get(), server, now);
        if (verdict.isEmpty()) {
            return;
        }
        long quiet = TimeUnit.SECONDS.toMillis(Math.max(0,
                core.config().integer("anticheat.auto-kick.quiet-seconds", 30)));
        // This clears the counted alerts and ignores this player's alerts for the quiet period, 30
        // s by default, which gives the kick time to land without a second verdict.
        kicks.kicked(pl.getUniqueId(), now, quiet);

        String kind = rule.get().name();
        int alerts = verdict.get().alerts();
        // Shown as at least one second, so a zero span does not read as nothing.
        String span = Durations.format(Math.max(1000L, verdict.get().spanMs()));
        // The check logged is only the one the last report named.
        core.logger().info("Anticheat: kicking {} ({}: {} alerts in {} on {}, the last {})",
                pl.getUsername(), kind, alerts, span, server, check);
        // The <kind> placeholder is replaced by the rule name, so the kick reason names the rule
        // and not the check.
        String reason = core.config().string("anticheat.auto-kick.reason",
                "Unfair advantage detected (<kind>)").replace("<kind>", kind);

        Component told = core.lang().get("anticheat.auto-kicked",
                StaffCommand.p("player", pl.getUsername()),
                StaffCommand.p("kind", kind),
                StaffCommand.p("alerts", alerts),
                StaffCommand.p("span", span),
                StaffCommand.p("check", check),
                StaffCommand.p("server", server));
        // The kicked player is left out even if they hold the alerts permission.
        for (Player staff : core.proxy().getAllPlayers()) {
            if (staff.hasPermission(ALERTS) && !staff.equals(pl)) {
                staff.sendMessage(told);
            }
        }
        core.bus().publish("anticheat.kick", "uuid", pl.getUniqueId().toString(), "name", pl.getUsername(),
                "kind", kind, "check", check, "server", server);

        // Looked up on every kick. Without the module, the player is disconnected with the reason
        // text prefixed by "Kicked: ".
        Optional<PunishmentsModule> punish = core.modules().get("punishments", PunishmentsModule.class);
        if (punish.isEmpty()) {
            pl.disconnect(Component.text("Kicked: " + reason));
            return;
        }
        // The kick is filed under the system ACTOR. A failure is only logged, and nothing then
        // disconnects the player.
        punish.get().punish(ACTOR, new PunishmentsModule.Request(Punishment.Type.KICK,
                new Target(pl.getUniqueId(), pl.getUsername(), PlayerLookup.ipOf(pl), true),
                null, reason, false, false)).exceptionally(e -> {
            core.logger().warn("Could not kick {} for the anticheat", pl.getUsername(), e);
            return null;
        });
    }

    /**
     * Skips the flagged player and any staff already on the reporting server. A staff member with
     * no current server maps to "" and so still receives it.
     */
    private void alert(UUID uuid, String name, String source, String check, int violations, String server) {
        Component line = core.lang().get("anticheat.alert",
                StaffCommand.p("player", name),
                StaffCommand.p("source", source),
                StaffCommand.p("check", check),
                StaffCommand.p("violations", violations),
                StaffCommand.p("server", server));
        for (Player pl : core.proxy().getAllPlayers()) {
            if (pl.hasPermission(ALERTS) && !pl.getUniqueId().equals(uuid)) {
                // Staff on the reporting server are skipped.
                String on = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("");
                if (!on.equals(server)) {
                    pl.sendMessage(line);
                }
            }
        }
    }

    private void prune() {
        // Retention in days. A value of 0 or less turns pruning off entirely.
        int days = core.config().integer("anticheat.keep-days", 90);
        if (days <= 0) {
            return;
        }
        // Deletes by last_at, so a record still being folded into stays however old created_at is;
        // with 90 days, a record touched 89 days ago survives.
        core.database().update("DELETE FROM anticheat_flags WHERE last_at < ?",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))
                .thenAccept(n -> {
                    if (n > 0) {
                        core.logger().info("Removed {} anticheat flags older than {} days", n, days);
                    }
                });
    }

    /** Trims and caps a network-supplied string rather than refusing a report over a long detail. */
    static String cut(String text, int max) {
        // Null becomes empty, and stripping happens before the cap: cut("  abcd  ", 2) gives "ab".
        String t = text == null ? "" : text.strip();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * The one line on a player's record: how many alerts the anticheat plugins have filed against
     * them recently and on which checks, or nothing when there were none.
     */
    public CompletableFuture<Optional<Component>> historyLine(UUID uuid, String name) {
        // Clamped to at least one day.
        int days = Math.max(1, core.config().integer("anticheat.summary-days", 30));
        long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        return core.database().async(c -> {
            // Summing alerts counts every folded repeat, and COALESCE turns "no rows" into 0
            // instead of NULL.
            long total = Sql.count(c, "SELECT COALESCE(SUM(alerts), 0) FROM anticheat_flags "
                    + "WHERE uuid = ? AND last_at > ?", uuid, since);
            if (total == 0) {
                return Optional.<Component>empty();
            }
            // The check summary runs on the same connection inside the same async task.
            return Optional.of(core.lang().get("anticheat.history-line",
                    StaffCommand.p("count", total),
                    StaffCommand.p("days", days),
                    StaffCommand.p("checks", summary(c, uuid.toString(), since)),
                    StaffCommand.p("player", name)));
        });
    }

    /**
     * The checks the player has been flagged on, most-flagged first by summed alert total rather
     * than row count. Up to six.
     */
    public static String summary(Connection c, String uuid, long since) throws SQLException {
        // Each entry is "check xN", where N is the summed alerts and ties fall back to check name
        // order, for example "speed x7, fly x3".
        List<String> parts = new ArrayList<>();
        for (Object[] row : Sql.query(c, "SELECT check_name, SUM(alerts) AS n FROM anticheat_flags "
                        + "WHERE uuid = ? AND last_at > ? GROUP BY check_name ORDER BY n DESC, check_name LIMIT 6",
                rs -> new Object[]{rs.getString(1), rs.getLong(2)}, uuid, since)) {
            parts.add(row[0] + " x" + row[1]);
        }
        return String.join(", ", parts);
    }

    private void command(CommandSource src, String label, String[] args) {
        // args[0] is the player looked up by name.
        StaffCommand.need(args.length >= 1);
        int page = StaffCommand.page(args, 1);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            Target t = found.get();
            // Map.entry is used as a pair: the key is the player's total row count and the value
            // is the requested page of rows, newest last_at first.
            core.database().async(c -> Map.<Long, List<Flag>>entry(
                    Sql.count(c, "SELECT COUNT(*) FROM anticheat_flags WHERE uuid = ?", t.uuid()),
                    Sql.query(c, "SELECT " + COLUMNS + " FROM anticheat_flags WHERE uuid = ? "
                                    + "ORDER BY last_at DESC LIMIT ? OFFSET ?",
                            AnticheatModule::map, t.uuid(), Pager.SIZE, Pager.offset(page)))).thenAccept(res -> {
                // The none message depends on the total, not the page, so a page past the end
                // still prints the header and footer with no lines.
                if (res.getKey() == 0) {
                    src.sendMessage(core.lang().get("anticheat.none", StaffCommand.p("player", t.name())));
                    return;
                }
                src.sendMessage(core.lang().get("anticheat.header",
                        StaffCommand.p("player", t.name()), StaffCommand.p("count", res.getKey())));
                for (Flag f : res.getValue()) {
                    src.sendMessage(core.lang().get("anticheat.line",
                            StaffCommand.p("source", f.source()),
                            StaffCommand.p("check", f.check()),
                            StaffCommand.p("violations", f.violations()),
                            StaffCommand.p("alerts", f.alerts()),
                            StaffCommand.p("server", f.server() == null ? "?" : f.server()),
                            StaffCommand.p("ago", Times.ago(f.lastAt()))));
                }
                src.sendMessage(Pager.footer(core.lang(), "/anticheat " + t.name(), page, res.getKey()));
            });
        });
    }

    /**
     * Reads every column by label, which works with any SELECT that includes the COLUMNS list.
     */
    public static Flag map(ResultSet rs) throws SQLException {
        return new Flag(rs.getLong("id"), rs.getString("uuid"), rs.getString("name"),
                rs.getString("source"), rs.getString("check_name"), rs.getInt("violations"),
                rs.getInt("alerts"), rs.getString("details"), rs.getString("server"),
                rs.getLong("created_at"), rs.getLong("last_at"));
    }
}
