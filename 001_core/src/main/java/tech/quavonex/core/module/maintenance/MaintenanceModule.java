/*
 * Keeps a proxy-wide maintenance switch and a lowercase allowlist of player names, loading both
 * from the core_state table through the database's async call and writing both back after every
 * change. Listening starts without waiting for that load, so until it finishes the switch reads
 * off and the list is empty. While the switch is on, logins from players not on the list and
 * without the bypass permission are denied, and server-list pings get a maintenance description
 * and version. The staff command routes on/off through set and add/remove through allow, each of
 * which saves and audits.
 */
package tech.quavonex.core.module.maintenance;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Actor;

/** Maintenance mode: kick non-allowlisted joins, show a maintenance server-list screen. */
public final class MaintenanceModule extends AbstractModule {
    /**
     * Written inside the database task and read by event handlers and the command, so volatile
     * makes the loaded value visible across threads.
     */
    private volatile boolean enabled;
    /**
     * Concurrent because it is refilled by the database task while commands and logins touch it;
     * entries are always lowercased with Locale.ROOT.
     */
    private final Set<String> allowed = ConcurrentHashMap.newKeySet();

    public MaintenanceModule(QuavonexCore core) { super(core); }

    @Override public String id() { return "maintenance"; }
    @Override public boolean needsDatabase() { return true; }

    @Override
    public void enable() {
        core.database().async(con -> {
            // A missing row, or any value other than exactly "true", leaves maintenance off.
            enabled = Sql.one(con, "SELECT value FROM core_state WHERE name = 'maintenance.enabled'",
                rs -> rs.getString(1)).map("true"::equals).orElse(false);
            // Cleared first so a reload replaces the list instead of merging into it.
            allowed.clear();
            Sql.one(con, "SELECT value FROM core_state WHERE name = 'maintenance.allowed'",
                rs -> rs.getString(1)).ifPresent(v -> {
                // Blank pieces are skipped, so a stored " Foo,,BAR" yields "foo" and "bar".
                for (String n : v.split(",")) if (!n.isBlank()) allowed.add(n.strip().toLowerCase(Locale.ROOT));
            });
            return null;
        });
        listen(this);
        // Tab completion offers the subcommands filtered by prefix for the first argument, player
        // suggestions for the second, and nothing after that.
        command(StaffCommand.of(core, "shottycore.maintenance", "maintenance",
            this::command, (sender, args) -> args.length <= 1
            ? StaffCommand.startingWith(args.length == 0 ? "" : args[0], List.of("on", "off", "status", "add", "remove", "list"))
            : args.length == 2 ? core.lookup().suggest(sender, args[1]) : List.of()),
            "maintenance");
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Returns a sorted copy, so callers cannot change the live set.
     */
    public Set<String> allowedNames() { return new TreeSet<>(allowed); }

    /**
     * The list is stored sorted and comma-joined, the format enable splits; an empty list stores
     * an empty string, which loads back as no names. The returned count is from the second
     * statement only.
     */
    private CompletableFuture<Integer> save() {
        return core.database().async(con -> {
            Sql.update(con, "REPLACE INTO core_state (name, value) VALUES ('maintenance.enabled', ?)",
                String.valueOf(enabled));
            return Sql.update(con, "REPLACE INTO core_state (name, value) VALUES ('maintenance.allowed', ?)",
                String.join(",", new TreeSet<>(allowed)));
        });
    }

    public void set(Actor staff, boolean on) {
        enabled = on;
        // The save is not awaited; the in-memory state takes effect at once.
        save();
        core.audit().record(staff, on ? "maintenance.on" : "maintenance.off", null, null);
        core.notifyStaff("shottycore.maintenance",
            core.lang().get(on ? "maintenance.staff-on" : "maintenance.staff-off",
                StaffCommand.p("staff", staff.name())));
        core.bus().publish("maintenance", "enabled", on, "staff", staff.name());
        // Only turning maintenance on can disconnect players, and only when kick-on-enable is set,
        // which defaults to true.
        if (on && core.config().bool("maintenance.kick-on-enable", true)) {
            for (var pl : core.proxy().getAllPlayers())
                if (!canJoin(pl.getUsername(), pl.hasPermission("shottycore.maintenance.bypass")))
                    pl.disconnect(core.lang().get("maintenance.screen"));
        }
    }

    public void allow(Actor staff, String name, boolean add) {
        // Removing a name that is not listed still saves and audits.
        String key = name.toLowerCase(Locale.ROOT);
        if (add) allowed.add(key); else allowed.remove(key);
        save();
        core.audit().record(staff, add ? "maintenance.add" : "maintenance.remove", name, null);
    }

    private boolean canJoin(String name, boolean bypass) {
        // The bypass permission wins; otherwise "Foo" matches a stored "foo".
        return bypass || allowed.contains(name.toLowerCase(Locale.ROOT));
    }

    @Subscribe(priority = 90)
    public void onLogin(LoginEvent event) {
        // Logins already denied are left alone, so their denial message is not replaced.
        if (!enabled || !event.getResult().isAllowed()) return;
        Player pl = event.getPlayer();
        if (!canJoin(pl.getUsername(), pl.hasPermission("shottycore.maintenance.bypass")))
            event.setResult(ResultedEvent.ComponentResult
                .denied(core.lang().get("maintenance.screen")));
    }

    @Subscribe(priority = -50)
    public void onPing(ProxyPingEvent event) {
        if (!enabled) return;
        ServerPing.Builder ping = event.getPing().asBuilder();
        ping.description(core.lang().get("maintenance.motd"));
        // Protocol number 1 does not match a real client, so the client treats the server as
        // incompatible and shows this text.
        ping.version(new ServerPing.Version(1, core.lang().raw("maintenance.version-text")));
        event.setPing(ping.build());
    }

    private void command(CommandSource src, String label, String[] args) {
        // No arguments means status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        Actor staff = Actor.of(src);
        switch (sub) {
            case "on", "off" -> {
                boolean on = sub.equals("on");
                // Repeating the current state only replies, with no save, audit or kicks.
                if (enabled == on) {
                    src.sendMessage(core.lang().get(on ? "maintenance.already-on" : "maintenance.already-off"));
                    return;
                }
                set(staff, on);
                src.sendMessage(core.lang().get(on ? "maintenance.turned-on" : "maintenance.turned-off"));
            }
            case "status" -> src.sendMessage(core.lang().get(enabled ? "maintenance.status-on" : "maintenance.status-off",
                StaffCommand.p("count", allowed.size())));
            case "add", "remove" -> {
                StaffCommand.need(args.length >= 2);
                allow(staff, args[1], sub.equals("add"));
                src.sendMessage(core.lang().get(sub.equals("add") ? "maintenance.added" : "maintenance.removed",
                    StaffCommand.p("player", args[1])));
            }
            case "list" -> src.sendMessage(core.lang().get("maintenance.list",
                StaffCommand.p("players", allowed.isEmpty() ? "nobody" : String.join(", ", new TreeSet<>(allowed)))));
            default -> throw new StaffCommand.Usage();
        }
    }
}
