/*
 * Reads channel definitions from config on enable, registers one proxy command per channel, and
 * subscribes to chat, server-connect and disconnect events. A chat line reaches a channel in one
 * of two ways: it starts with the channel's shortcut, or the player has toggled into the channel,
 * which is recorded in a UUID-to-channel-id map. A routed line is rendered with the channel format
 * and sent to every player holding the channel permission and to the console. The public message
 * is then denied and handed to the chat guard. Connect and disconnect events produce join, switch
 * and quit notices for staff. disable unregisters the listener and commands and empties the
 * channel map, but leaves toggles, which onChat discards on their next use.
 */
package tech.quavonex.core.module.staffchat;

import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.config.ConfigFile;
import tech.quavonex.core.hook.LuckPermsHook;
import tech.quavonex.core.module.Module;
import tech.quavonex.core.module.monitor.MonitorModule;

/**
 * Named cross-server staff chat channels; members toggle into a channel and chat normally,
 * or start a message with the channel's shortcut. Join/leave/switch notifications are a
 * config toggle. Channels are declared in {@code staff-chat.channels}, each with its own
 * permission and toggle permission.
 */
public final class StaffChatModule implements Module {

    /**
     * The first entry of commands is the registered command name and the rest are aliases.
     * permission gates both reading and sending, while togglePermission gates only the sticky
     * toggle.
     */
    record Channel(String id, List<String> commands, String permission, String togglePermission,
            String shortcut, String displayName, String format) {}

    private final QuavonexCore core;
    /**
     * Insertion order follows the config, and onChat tests shortcuts in that order. If shortcuts
     * overlap, such as "!" and "!!", the earlier-declared channel the player may use wins.
     */
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<CommandMeta> commands = new ArrayList<>();
    /**
     * A player holds at most one toggled channel, so toggling into another channel replaces the
     * previous id. The map is concurrent because command execution writes it while chat events
     * read it.
     */
    private final Map<UUID, String> toggled = new ConcurrentHashMap<>(); // uuid -> channel id
    /**
     * Keys have the form "uuid|server", so the missing-guard warning appears once per player per
     * backend. onDisconnect clears all keys for a player by that prefix.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public StaffChatModule(QuavonexCore core) {
        this.core = core;
    }

    @Override
    public String id() {
        return "staff-chat";
    }

    @Override
    public void enable() {
        ConfigFile cfg = core.config();
        for (String id : cfg.keys("staff-chat.channels")) {
            String base = "staff-chat.channels." + id + ".";
            List<String> cmds = new ArrayList<>();
            // Command names are lowercased before registration.
            cfg.stringList(base + "commands").forEach(c -> cmds.add(c.toLowerCase(Locale.ROOT)));
            // With no commands configured, the channel id itself becomes the command, so cmds
            // always has a first element for getFirst below.
            if (cmds.isEmpty()) cmds.add(id);
            // The default node is built from the id; for example, id "admin" gives
            // "shottycore.adminchat". The toggle permission then defaults to the same node.
            String perm = cfg.string(base + "permission", "shottycore." + id + "chat");
            Channel ch = new Channel(id, cmds, perm,
                    cfg.string(base + "toggle-permission", perm),
                    cfg.string(base + "shortcut", ""),
                    cfg.string(base + "display-name", id),
                    cfg.string(base + "format", "<prefix><player> (<server>) » <message>"));
            channels.put(id, ch);
            // For commands [ac, a], /ac is registered with alias /a. Each meta is kept so disable
            // can unregister exactly what was registered.
            CommandMeta meta = core.proxy().getCommandManager()
                    .metaBuilder(cmds.getFirst())
                    .aliases(cmds.subList(1, cmds.size()).toArray(String[]::new))
                    .plugin(core)
                    .build();
            core.proxy().getCommandManager().register(meta, new ChannelCommand(ch));
            commands.add(meta);
        }
        // The listener is registered only after every channel is in the map, so onChat never sees
        // a partial set.
        core.proxy().getEventManager().register(core, this);
        core.logger().info("Staff chat channels: {}", channels.keySet());
    }

    @Override
    public void disable() {
        core.proxy().getEventManager().unregisterListener(core, this);
        // Commands are unregistered through their stored metas, and the list is then cleared so a
        // later enable starts empty.
        commands.forEach(core.proxy().getCommandManager()::unregister);
        commands.clear();
        channels.clear();
    }

    private Component prefixOf(CommandSource source) {
        // A LuckPerms prefix is used only when the hook is available and the source is a player;
        // console and other sources get an empty component.
        return core.hasLuckPerms() && source instanceof Player p
                ? LuckPermsHook.prefix(p.getUniqueId())
                : Component.empty();
    }

    private static String serverOf(CommandSource source) {
        if (source instanceof Player p) {
            // A player who is not yet on a backend shows as "proxy", and a non-player source shows
            // as "console".
            return p.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("proxy");
        }
        return "console";
    }

    private String nameOf(CommandSource source) {
        return source instanceof Player p ? p.getUsername() : core.lang().raw("console-name");
    }

    /** Deliver a line to everyone with the channel permission (console included). */
    void send(Channel ch, CommandSource from, String message) {
        // The format string is parsed as markup, but name, server and message are inserted as
        // unparsed text, so tags typed by the sender appear literally instead of styling the line.
        Component line = core.lang().render(ch.format(),
                Placeholder.component("prefix", prefixOf(from)),
                Placeholder.unparsed("player", nameOf(from)),
                Placeholder.unparsed("server", serverOf(from)),
                Placeholder.unparsed("message", message));
        for (Player p : core.proxy().getAllPlayers()) {
            // The sender is included when they hold the channel permission, which every path into
            // send has already checked for.
            if (p.hasPermission(ch.permission())) p.sendMessage(line);
        }
        core.proxy().getConsoleCommandSource().sendMessage(line);
        // The monitor module is told about the message only if it is loaded.
        core.modules().get("monitor", MonitorModule.class).ifPresent(m -> m.staffChat(from, message));
    }

    private void notifyStaff(String key, Player player, String server, String previous) {
        String perm = core.config().string("staff-chat.notifications.permission", "shottycore.staffchat");
        // Both the moving player and the receivers are filtered by the same notification node from
        // config.
        if (!player.hasPermission(perm)) return; // only staff movements are announced
        Component line = core.lang().get("staff-chat." + key,
                Placeholder.component("prefix", prefixOf(player)),
                Placeholder.unparsed("player", player.getUsername()),
                Placeholder.unparsed("server", server),
                Placeholder.unparsed("previous", previous));
        for (Player p : core.proxy().getAllPlayers()) {
            // The moving player never receives a notice about their own movement.
            if (p.hasPermission(perm) && !p.getUniqueId().equals(player.getUniqueId())) {
                p.sendMessage(line);
            }
        }
        core.proxy().getConsoleCommandSource().sendMessage(line);
    }

    // --- chat interception ---------------------------------------------------------

    @Subscribe(priority = 100)
    public EventTask onChat(PlayerChatEvent event) {
        // If a handler that ran earlier already denied this chat, it is not routed into any
        // channel.
        if (!event.getResult().isAllowed()) return null;
        Player player = event.getPlayer();
        String message = event.getMessage();
        // Shortcut prefixes are honored directly.
        for (Channel ch : channels.values()) {
            if (!ch.shortcut().isEmpty() && message.startsWith(ch.shortcut())
                    && player.hasPermission(ch.permission())) {
                // The shortcut is cut off and whitespace stripped; for example, with shortcut "#",
                // "# hello" gives body "hello". A bare "#" gives an empty body and the message
                // goes out as public chat.
                String body = message.substring(ch.shortcut().length()).strip();
                if (body.isEmpty()) return null;
                // A shortcut takes precedence over a toggle, so a toggled player can still post
                // once to a different channel.
                send(ch, player, body);
                return take(event, player, message);
            }
        }
        String id = toggled.get(player.getUniqueId());
        if (id == null) return null;
        Channel ch = channels.get(id);
        // Check both ends: catches a permission dropped by a rank change, and toggles left
        // over from before a config reload removed the channel.
        if (ch == null || !player.hasPermission(ch.permission())) {
            toggled.remove(player.getUniqueId());
            return null;
        }
        send(ch, player, message);
        return take(event, player, message);
    }

    /**
     * Cancels the public message and waits for the chat guard to drop it; warns the player
     * once per server when no guard handled it.
     */
    private EventTask take(PlayerChatEvent event, Player player, String message) {
        // The public message is denied first, so it is suppressed regardless of how the guard's
        // future completes.
        event.setResult(PlayerChatEvent.ChatResult.denied());
        String server = player.getCurrentServer()
                .map(c -> c.getServerInfo().getName()).orElse("?");
        // resumeWhenComplete holds the event until the chat guard's future finishes. A false
        // result means no guard dropped the message, which triggers the one-time warning keyed by
        // player and server.
        return EventTask.resumeWhenComplete(core.chatGuard().drop(player, message).thenAccept(guarded -> {
            if (!guarded && warned.add(player.getUniqueId() + "|" + server)) {
                player.sendMessage(core.lang().get("staff-chat.no-guard",
                        Placeholder.unparsed("server", server)));
            }
        }));
    }

    // --- join / switch / leave notifications ----------------------------------------

    @Subscribe
    public void onConnected(ServerConnectedEvent event) {
        Player p = event.getPlayer();
        String server = event.getServer().getServerInfo().getName();
        // An empty previous server marks the first backend after login, which counts as a join;
        // otherwise the event is a switch from the named server. The notification toggles are read
        // on every event, so config changes apply without re-registering.
        if (event.getPreviousServer().isEmpty()) {
            if (core.config().bool("staff-chat.notifications.join", true)) {
                notifyStaff("join", p, server, "");
            }
        } else if (core.config().bool("staff-chat.notifications.switch", true)) {
            notifyStaff("switch", p, server, event.getPreviousServer().get().getServerInfo().getName());
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player p = event.getPlayer();
        // The toggle and the warning keys are cleared on every disconnect, so a returning player
        // starts untoggled and can be warned again.
        toggled.remove(p.getUniqueId());
        warned.removeIf(k -> k.startsWith(p.getUniqueId() + "|"));
        // A quit notice is sent only when the login had succeeded, so aborted logins are never
        // announced. The server placeholder is empty for quits.
        if (event.getLoginStatus() == DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN
                && core.config().bool("staff-chat.notifications.quit", true)) {
            notifyStaff("quit", p, "", "");
        }
    }

    // --- /<channel> -----------------------------------------------------------------

    private final class ChannelCommand implements SimpleCommand {
        private final Channel ch;

        ChannelCommand(Channel ch) {
            this.ch = ch;
        }

        @Override
        public void execute(Invocation inv) {
            CommandSource src = inv.source();
            // The alias actually typed is echoed in the usage and toggle messages, so /a and /ac
            // each show their own form.
            String label = inv.alias();
            if (!src.hasPermission(ch.permission())) {
                src.sendMessage(core.lang().get("no-permission"));
                return;
            }
            // Arguments are joined with single spaces and sent once, without changing any toggle.
            if (inv.arguments().length > 0) {
                send(ch, src, String.join(" ", inv.arguments()));
                return;
            }
            // Only players holding the toggle permission flip the toggle. Running the command
            // again for the same channel switches it off, and running a different channel's
            // command moves the toggle there.
            if (src instanceof Player p && src.hasPermission(ch.togglePermission())) {
                if (ch.id().equals(toggled.get(p.getUniqueId()))) {
                    toggled.remove(p.getUniqueId());
                    p.sendMessage(core.lang().get("staff-chat.toggled-off"));
                } else {
                    toggled.put(p.getUniqueId(), ch.id());
                    // The display name is inserted as parsed markup, unlike the unparsed command
                    // label.
                    p.sendMessage(core.lang().get("staff-chat.toggled-on",
                            Placeholder.parsed("channel", ch.displayName()),
                            Placeholder.unparsed("command", label)));
                }
                return;
            }
            // The console, and players without the toggle permission, get the usage line when no
            // arguments are given.
            src.sendMessage(core.lang().get("staff-chat.usage",
                    Placeholder.unparsed("command", label)));
        }

        @Override
        public boolean hasPermission(Invocation inv) {
            // This hides the command from sources without the channel permission; execute still
            // repeats the check.
            return inv.source().hasPermission(ch.permission());
        }
    }
}
