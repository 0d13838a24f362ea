/*
 * Implements freeze, staff mode and inventory viewing by pairing proxy-side checks with messages
 * sent to a companion plugin over the chat guard. Payloads write UUIDs as two longs, followed by a
 * boolean flag or a second UUID. Freeze state is a UUID set owned by this module, while the
 * staff-mode set lives in core and is shared with other modules. Event handlers enforce a freeze
 * on the proxy by blocking server switches and unlisted commands, sending reminders every 5
 * seconds and running a configured command on logout. They also remove hidden players from the
 * server-list ping. Companion requests arrive through onRequest and reuse the same toggle and open
 * paths as the commands, while enable installs the hooks that onDisable removes.
 */
package tech.quavonex.core.module.stafftools;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.friends.FriendsModule;
import tech.quavonex.core.module.messaging.MessagingModule;
import tech.quavonex.core.player.Actor;

/**
 * Staff tools: {@code /freeze} (enforced by the companion plugin), {@code /invsee}, and
 * {@code /sm} staff mode, which hides the staffer from players and the server list.
 */
public final class StaffToolsModule extends AbstractModule {

    // core -> companion: 0x5 freeze, 0x6 vanish toggle, 0x7 open inventory.
    // companion -> core: 0x8 request carrying one of the actions below.
    private static final byte ACTION_FREEZE = 1;
    /**
     * These action codes are the byte that sits between the two UUIDs in a companion request.
     */
    private static final byte ACTION_EXIT = 2;
    private static final byte ACTION_INVSEE = 3;

    /**
     * This set is held only in memory, and quitting does not remove entries, so a freeze survives
     * a reconnect and resend reapplies it. It is concurrent because the repeating task and the
     * event handlers both read it.
     */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    /**
     * The hook is stored once so that onDisable can hand the very same object back to
     * removeConnectHook.
     */
    private final Consumer<Player> connectHook = this::resend;

    public StaffToolsModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "staff-tools";
    }

    @Override
    public void enable() {
        listen(this);
        // Each player connection that the guard reports runs resend to restore freeze and vanish
        // state on the new backend.
        core.chatGuard().onConnect(connectHook);
        core.chatGuard().handler(ChatGuard.REQUEST, this::onRequest);
        // The reminder task is registered through task(...), and the staffmode command gets an
        // empty tab completer.
        task(core.proxy().getScheduler().buildTask(core, this::remindFrozen)
                .repeat(5, TimeUnit.SECONDS).schedule());

        // /ss is an alias of /freeze, /sm of /staffmode, and /invsee has no alias.
        command(StaffCommand.of(core, "shottycore.freeze", "freeze", this::freeze), "freeze", "ss");
        command(StaffCommand.of(core, "shottycore.staffmode", "staffmode",
                this::staffMode, (s, a) -> List.of()), "staffmode", "sm");
        command(StaffCommand.of(core, "shottycore.invsee", "invsee", this::invsee), "invsee");
    }

    @Override
    protected void onDisable() {
        core.chatGuard().removeConnectHook(connectHook);
        core.chatGuard().handler(ChatGuard.REQUEST, null);
    }

    public boolean isFrozen(UUID uuid) {
        return frozen.contains(uuid);
    }

    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        // This writes 16 bytes, most significant half first; readUuid reads the halves in the same
        // order.
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /** Re-establishes freeze + vanish state on a (re)connected guard-equipped player. */
    private void resend(Player pl) {
        UUID id = pl.getUniqueId();
        // Both flags are sent even when false, so a companion on a new server receives the
        // player's state explicitly.
        boolean isFrozen = frozen.contains(id);
        boolean inStaffMode = core.staffMode().contains(id);
        core.chatGuard().send(pl, ChatGuard.FREEZE, out -> {
            writeUuid(out, id);
            out.writeBoolean(isFrozen);
        });
        core.chatGuard().send(pl, ChatGuard.STAFF_MODE, out -> {
            writeUuid(out, id);
            out.writeBoolean(inStaffMode);
        });
        // The connecting player also gets the vanish state of every other staffer in staff mode.
        for (UUID other : core.staffMode()) {
            if (!other.equals(id)) {
                core.chatGuard().send(pl, ChatGuard.STAFF_MODE, out -> {
                    writeUuid(out, other);
                    out.writeBoolean(true);
                });
            }
        }
    }

    // --- /freeze --------------------------------------------------------------------

    private void freeze(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        Optional<Player> target = core.proxy().getPlayer(args[0]);
        if (target.isEmpty()) {
            src.sendMessage(core.lang().get("find.offline", StaffCommand.p("player", args[0])));
            return;
        }
        toggleFreeze(src, Actor.of(src), target.get());
    }

    private void toggleFreeze(CommandSource feedback, Actor staff, Player target) {
        UUID id = target.getUniqueId();
        // The exemption blocks only freezing, never unfreezing, and console bypasses it.
        if (!frozen.contains(id) && !staff.isConsole() && target.hasPermission("shottycore.exempt")) {
            feedback.sendMessage(core.lang().get("punish.exempt", StaffCommand.p("player", target.getUsername())));
            return;
        }
        // The result of remove decides the new state. A frozen id is removed, so now is false; an
        // unfrozen id gives remove false, so now is true and the id is added.
        boolean now = !frozen.remove(id);
        if (now) frozen.add(id);
        // Companion presence is checked so the issuer can be told when the freeze is enforced only
        // by the proxy-side handlers.
        boolean enforced = core.chatGuard().hasCompanion(target);
        core.chatGuard().send(target, ChatGuard.FREEZE, out -> {
            writeUuid(out, id);
            out.writeBoolean(now);
        });
        target.sendMessage(core.lang().get(now ? "freeze.told" : "freeze.released"));
        core.notifyStaff("shottycore.freeze", core.lang().get(now ? "freeze.staff-frozen" : "freeze.staff-released",
                StaffCommand.p("player", target.getUsername()), StaffCommand.p("staff", staff.name())));
        // The missing-companion warning is sent only when freezing.
        if (now && !enforced) {
            feedback.sendMessage(core.lang().get("freeze.no-companion",
                    StaffCommand.p("server", target.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("?"))));
        }
        core.audit().record(staff, now ? "freeze" : "unfreeze", target.getUsername(), null);
    }

    /** Action-bar reminder for frozen players, run every 5 seconds. */
    private void remindFrozen() {
        // Frozen players who are offline are skipped but keep their entry.
        for (UUID id : frozen) {
            core.proxy().getPlayer(id).ifPresent(pl -> pl.sendActionBar(core.lang().get("freeze.actionbar")));
        }
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        Player pl = event.getPlayer();
        if (frozen.contains(pl.getUniqueId())) {
            core.notifyStaff("shottycore.freeze", core.lang().get("freeze.logout",
                    StaffCommand.p("player", pl.getUsername())));
            // "<player>" is replaced and one leading slash stripped; for example, "/ban <player>
            // froze" becomes "ban Steve froze", which is run as console asynchronously.
            String command = core.config().string("staff-tools.freeze-logout-command", "");
            if (!command.isBlank()) {
                core.proxy().getCommandManager().executeAsync(
                        core.proxy().getConsoleCommandSource(),
                        command.replace("<player>", pl.getUsername()).replaceFirst("^/", ""));
            }
        }
        // Staff mode ends on quit; companions are told to show the player again.
        if (core.staffMode().remove(pl.getUniqueId())) {
            core.tabVanish(pl, false);
            core.chatGuard().broadcast(ChatGuard.STAFF_MODE, out -> {
                writeUuid(out, pl.getUniqueId());
                out.writeBoolean(false);
            });
        }
    }

    // --- hidden players are left out of the server-list count and sample ---------------

    @Subscribe(priority = 90)
    public void onPing(ProxyPingEvent event) {
        List<Player> hidden = core.hiddenPlayers();
        // The ping is left untouched when nobody is hidden or the ping carries no player section.
        if (hidden.isEmpty()) return;
        ServerPing.Players players = event.getPing().getPlayers().orElse(null);
        if (players == null) return;
        Set<UUID> ids = new HashSet<>();
        for (Player p : hidden) ids.add(p.getUniqueId());
        ServerPing.Builder ping = event.getPing().asBuilder();
        // For example, 20 online with 2 hidden reports 18; max keeps the count from going below 0.
        ping.onlinePlayers(Math.max(0, players.getOnline() - hidden.size()));
        // The sample is rebuilt from scratch, keeping only entries whose id is not hidden.
        ping.clearSamplePlayers();
        for (ServerPing.SamplePlayer sample : players.getSample()) {
            if (!ids.contains(sample.getId())) ping.samplePlayers(sample);
        }
        event.setPing(ping.build());
    }

    /** Frozen players cannot switch servers, but can still join their first server. */
    @Subscribe
    public void onServerSwitch(ServerPreConnectEvent event) {
        Player pl = event.getPlayer();
        // A present current server means this is a switch, so the first connection after login is
        // still allowed.
        if (frozen.contains(pl.getUniqueId()) && pl.getCurrentServer().isPresent()) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            pl.sendMessage(core.lang().get("freeze.blocked"));
        }
    }

    @Subscribe(priority = 60)
    public void onCommand(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player pl) || !frozen.contains(pl.getUniqueId())) return;
        // Only the first word is compared, in lowercase; for example, "Msg Bob hi" gives "msg",
        // which is matched case-insensitively against the config list.
        String root = event.getCommand().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        for (String allowed : core.config().stringList("staff-tools.frozen-allowed-commands")) {
            if (root.equals(allowed.toLowerCase(Locale.ROOT))) return;
        }
        event.setResult(CommandExecuteEvent.CommandResult.denied());
        pl.sendMessage(core.lang().get("freeze.blocked"));
    }

    // --- /sm / /staffmode -----------------------------------------------------------

    private void staffMode(CommandSource src, String label, String[] args) {
        if (src instanceof Player pl) {
            // Staff mode flips the caller's own state, with no target argument.
            setStaffMode(pl, !core.staffMode().contains(pl.getUniqueId()));
            return;
        }
        src.sendMessage(core.lang().get("players-only"));
    }

    /**
     * Shared by the self toggle ({@code /sm} from a player) and the companion exit action.
     * Entering staff mode requires the companion plugin.
     */
    private void setStaffMode(Player pl, boolean on) {
        UUID id = pl.getUniqueId();
        // Entering requires a companion, but leaving never does, so the exit action and /sm always
        // get a player out.
        if (on && !core.chatGuard().hasCompanion(pl)) {
            pl.sendMessage(core.lang().get("staffmode.no-companion"));
            return;
        }
        // The shared set is updated before messaging and friends are notified, so those modules
        // see the new state.
        if (on) core.staffMode().add(id); else core.staffMode().remove(id);

        // Messaging and friends react to the visibility change.
        core.modules().get("messaging", MessagingModule.class).ifPresent(m -> m.visibilityChanged(id));
        core.modules().get("friends", FriendsModule.class).ifPresent(m -> m.visibilityChanged(id));
        core.tabVanish(pl, on);
        // Every companion is told, not just the staffer's own backend, so the player is hidden or
        // shown on all servers.
        core.chatGuard().broadcast(ChatGuard.STAFF_MODE, out -> {
            writeUuid(out, id);
            out.writeBoolean(on);
        });
        pl.sendMessage(core.lang().get(on ? "staffmode.enabled" : "staffmode.disabled"));
        core.notifyStaff("shottycore.staffmode", core.lang().get(on ? "staffmode.staff-on" : "staffmode.staff-off",
                StaffCommand.p("staff", pl.getUsername())));
        core.audit().record(Actor.of(pl), on ? "staffmode.on" : "staffmode.off", null, null);
    }

    // --- /invsee --------------------------------------------------------------------

    private void invsee(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        if (!(src instanceof Player staff)) {
            src.sendMessage(core.lang().get("players-only"));
            return;
        }
        Optional<Player> target = core.proxy().getPlayer(args[0]);
        if (target.isEmpty()) {
            src.sendMessage(core.lang().get("find.offline", StaffCommand.p("player", args[0])));
            return;
        }
        openInventory(staff, target.get());
    }

    private void openInventory(Player staff, Player target) {
        Optional<ServerConnection> staffServer = staff.getCurrentServer();
        Optional<ServerConnection> targetServer = target.getCurrentServer();
        // The command returns without a message when either player is not on a backend.
        if (staffServer.isEmpty() || targetServer.isEmpty()) return;
        // Both players must be on the same backend, because the request goes to the staffer's
        // companion there.
        if (!staffServer.get().getServerInfo().equals(targetServer.get().getServerInfo())) {
            staff.sendMessage(core.lang().get("invsee.other-server",
                    StaffCommand.p("player", target.getUsername()),
                    StaffCommand.p("server", targetServer.get().getServerInfo().getName())));
            return;
        }
        if (!core.chatGuard().hasCompanion(staff)) {
            staff.sendMessage(core.lang().get("staffmode.no-companion"));
            return;
        }
        // The payload carries the staff UUID and then the target UUID.
        core.chatGuard().send(staff, ChatGuard.INVSEE, out -> {
            writeUuid(out, staff.getUniqueId());
            writeUuid(out, target.getUniqueId());
        });
        core.audit().record(Actor.of(staff), "invsee", target.getUsername(), null);
    }

    // (0x8) Companion requests from staff in staff mode: freeze, exit staff mode, and invsee.
    // Only accepted from the server the staffer is currently on.
    private void onRequest(ServerConnection from, DataInputStream in) throws IOException {
        // The payload layout is staff UUID, action byte, then target UUID, and all three are read
        // before any check.
        UUID staffId = readUuid(in);
        byte action = in.readByte();
        UUID targetId = readUuid(in);
        Optional<Player> staff = core.proxy().getPlayer(staffId);
        if (staff.isEmpty() || !core.staffMode().contains(staffId)) return; // spoof guard
        // The request must come from the backend the staffer is on now; orElse(true) also rejects
        // it when the staffer has no current server.
        if (staff.get().getCurrentServer().map(c -> !c.getServerInfo().equals(from.getServerInfo()))
                .orElse(true)) return;
        Optional<Player> target = core.proxy().getPlayer(targetId);
        switch (action) {
            case ACTION_FREEZE -> {
                if (target.isPresent() && staff.get().hasPermission("shottycore.freeze")) {
                    // The staffer acts as both feedback target and audit actor, and the same
                    // exemption rules as the command apply.
                    toggleFreeze(staff.get(), Actor.of(staff.get()), target.get());
                }
            }
            // Exit ignores the target UUID and needs no permission beyond being in staff mode.
            case ACTION_EXIT -> setStaffMode(staff.get(), false);
            case ACTION_INVSEE -> {
                if (target.isPresent() && staff.get().hasPermission("shottycore.invsee")) {
                    openInventory(staff.get(), target.get());
                }
            }
            // Unknown action codes are ignored.
            default -> { }
        }
    }
}
