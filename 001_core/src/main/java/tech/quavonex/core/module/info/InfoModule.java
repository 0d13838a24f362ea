/*
 * Registers the player-facing proxy commands, the config-defined text commands, and a join
 * listener that sends the "motd" text. A lookup about another player first passes notAllowed, the
 * friends-only gate, then find, which resolves the name asynchronously before any database query
 * runs. Throughout, players the asker cannot see (canSee) are treated as offline. The lobby target
 * is resolved afresh on each use from config or Velocity's try list. Text commands and the in-game
 * rules share one placeholder set, built in text.
 */
package tech.quavonex.core.module.info;

import static tech.quavonex.core.command.StaffCommand.join;
import static tech.quavonex.core.command.StaffCommand.nameOf;
import static tech.quavonex.core.command.StaffCommand.need;
import static tech.quavonex.core.command.StaffCommand.of;
import static tech.quavonex.core.command.StaffCommand.p;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Durations;
import tech.quavonex.core.util.Times;

/**
 * Player commands: {@code /seen}, {@code /playtime}, the online list, {@code /ping}, {@code /broadcast},
 * {@code /lobby} and the config-defined text commands.
 */
public final class InfoModule extends AbstractModule {

    /** Who may broadcast. */
    public static final String BROADCAST = "shottycore.broadcast";
    /** Bypasses "only your friends can be looked up" on read-only lookups. */
    public static final String LOOKUP_ANY = "shottycore.lookup.others";

    /** Names accepted for configured commands: lower case, short, no dots. */
    private static final Pattern COMMAND_NAME = Pattern.compile("[a-z0-9_-]{1,24}");

    public InfoModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "player-commands";
    }

    @Override
    public boolean onByDefault() {
        return true;
    }

    @Override
    public void enable() {
        // Registers this instance as an event listener so onLogin receives PostLoginEvent.
        listen(this);

        // Players, anywhere on the network.
        command(of(core, "", "seen", this::seen), "seen");
        command(of(core, "", "playtime", this::playtime), "playtime", "pt");
        command(of(core, "", "online", this::online, (s, a) -> List.of()), "list", "online", "who");
        command(of(core, "", "ping", this::ping), "ping");

        // The first name becomes the command and the rest its aliases, so the defaults give
        // /broadcast with /bc and /alert.
        List<String> names = core.config().stringList("player-commands.broadcast-commands");
        if (names.isEmpty()) {
            names = List.of("broadcast", "bc", "alert");
        }
        command(of(core, BROADCAST, "broadcast", this::broadcast, (s, a) -> List.of()),
                names.getFirst(), names.subList(1, names.size()).toArray(String[]::new));

        lobbyCommands();
        // Config-defined text commands.
        for (String name : core.config().keys("text-commands")) {
            // Skip names that can't be registered as a command rather than failing the whole module.
            String cmd = name.toLowerCase(Locale.ROOT);
            if (!COMMAND_NAME.matcher(cmd).matches()) {
                core.logger().warn("text-commands: \"{}\" is not usable as a command name - skipped", name);
                continue;
            }
            // Never take over a command that already exists on the proxy.
            if (core.proxy().getCommandManager().hasCommand(cmd)) {
                core.logger().warn("text-commands: /{} already exists on the proxy - skipped", cmd);
                continue;
            }
            // Text commands have no permission and offer no tab completions.
            command(of(core, "", cmd, (src, label, args) -> text(src, name), (s, a) -> List.of()), cmd);
        }
    }

    /**
     * {@code /lobby} - send yourself back to the hub, from anywhere on the network.
     */
    private void lobbyCommands() {
        // A blank lobby-server setting turns the feature off: no lobby command or alias is
        // registered at all.
        if (core.config().string("player-commands.lobby-server", "lobby").isBlank()) {
            return;
        }
        List<String> wanted = core.config().stringList("player-commands.lobby-commands");
        if (wanted.isEmpty()) {
            wanted = List.of("lobby", "hub");
        }
        // The first usable name is the command, the rest are its aliases.
        List<String> names = new ArrayList<>();
        // Names are lowercased before the duplicate check, so ["Lobby", "lobby", "hub"] yields the
        // command /lobby with the alias /hub. Names that are invalid or already taken on the proxy
        // are dropped without stopping the rest.
        for (String name : wanted) {
            String cmd = name.toLowerCase(Locale.ROOT);
            if (!COMMAND_NAME.matcher(cmd).matches()) {
                core.logger().warn("player-commands.lobby-commands: \"{}\" is not usable as a command name - skipped",
                        name);
            } else if (core.proxy().getCommandManager().hasCommand(cmd)) {
                core.logger().warn("player-commands.lobby-commands: /{} already exists on the proxy - left as it is",
                        cmd);
            } else if (!names.contains(cmd)) {
                names.add(cmd);
            }
        }
        if (names.isEmpty()) {
            return;
        }
        // Registered even when no lobby resolves right now. lobbyServer() is asked again on every
        // use, so the command starts working once a matching server appears.
        command(of(core, "", "lobby", this::lobby, (s, a) -> List.of()),
                names.getFirst(), names.subList(1, names.size()).toArray(String[]::new));
        if (lobbyServer().isEmpty()) {
            core.logger().warn("player-commands.lobby-server: velocity.toml has no server called \"{}\" and no "
                    + "\"try\" list - /{} will say the lobby is unavailable",
                    core.config().string("player-commands.lobby-server", "lobby"), names.getFirst());
        }
    }

    /**
     * The configured lobby - by name, else the first entry of Velocity's {@code try} list. Resolved per
     * call rather than cached, so servers registered later are picked up.
     */
    private Optional<RegisteredServer> lobbyServer() {
        // The configured name is trimmed before lookup; only when no server has that name does the
        // try list count.
        Optional<RegisteredServer> named = core.proxy()
                .getServer(core.config().string("player-commands.lobby-server", "lobby").trim());
        if (named.isPresent()) {
            return named;
        }
        // Only the first try-list entry is used, and the result is still empty if that name is not
        // a registered server.
        return core.proxy().getConfiguration().getAttemptConnectionOrder().stream()
                .findFirst()
                .flatMap(core.proxy()::getServer);
    }

    private void lobby(CommandSource src, String label, String[] args) {
        if (!(src instanceof Player pl)) {
            src.sendMessage(core.lang().get("players-only"));
            return;
        }
        RegisteredServer lobby = lobbyServer().orElse(null);
        if (lobby == null) {
            pl.sendMessage(core.lang().get("lobby.unavailable"));
            return;
        }
        String name = lobby.getServerInfo().getName();
        // Compared by server name. A player already on the lobby gets the "already" line and no
        // connection request is made.
        if (pl.getCurrentServer().map(s -> s.getServerInfo().getName().equals(name)).orElse(false)) {
            pl.sendMessage(core.lang().get("lobby.already"));
            return;
        }
        pl.sendMessage(core.lang().get("lobby.sending"));
        // Report a failed connection instead of leaving only the "sending" line.
        pl.createConnectionRequest(lobby).connect().whenComplete((result, err) -> {
            // The callback may complete after the player has left, so no message is sent to a
            // disconnected player.
            if (!pl.isActive()) {
                return;
            }
            if (err != null || result == null) {
                pl.sendMessage(core.lang().get("lobby.unavailable"));
                return;
            }
            // A successful connection and any other status send nothing further, because the
            // "sending" line already covers them.
            switch (result.getStatus()) {
                case SERVER_DISCONNECTED -> pl.sendMessage(core.lang().get("lobby.unavailable"));
                case ALREADY_CONNECTED -> pl.sendMessage(core.lang().get("lobby.already"));
                default -> { }
            }
        });
    }

    /**
     * A config-defined reply: {@code text-commands.<name>} lines, rendered with the player, online count,
     * server and website placeholders. Players are shown the visible count, never the vanished.
     */
    private void text(CommandSource src, String name) {
        // Built once per call and shared by the configured lines, the rules frame and the rules
        // body. The server placeholder is "-" for the console or for a player not yet on a server.
        var tags = new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] {
                p("player", nameOf(src)),
                p("online", core.visibleCount(src)),
                p("server", src instanceof Player pl
                        ? pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-")
                        : "-"),
                link("website", "", "Open the website"),
                link("website-rules", "/rules", "Open the full rules on the website")};
        // The site rules replace the configured /rules lines only when the command name is "rules"
        // in any case, in-game display is enabled and saved rules exist. Otherwise the config
        // lines are used as for any other text command.
        if (name.equalsIgnoreCase("rules") && core.config().bool("site-rules.in-game", false)) {
            Optional<tech.quavonex.core.content.SiteRules.Saved> saved = core.siteRules().savedOrEmpty();
            if (saved.isPresent()) {
                rules(src, saved.get().sections(), tags);
                return;
            }
        }
        for (String line : core.config().stringList("text-commands." + name)) {
            src.sendMessage(core.lang().render(line, tags));
        }
    }

    /**
     * A placeholder that reads as the site's own address and clicks through to it.
     *
     * <p>Empty when the website is not configured, so lines written around it stay sensible instead of
     * carrying a link that goes nowhere.
     */
    private net.kyori.adventure.text.minimessage.tag.resolver.TagResolver link(String key, String path,
                                                                               String hover) {
        // Surrounding whitespace and every trailing slash are removed so that appending a path
        // such as "/rules" gives exactly one slash.
        String site = core.config().string("public-api.site-url", "").strip().replaceAll("/+$", "");
        // Anything without an http or https scheme, including an empty setting, makes the
        // placeholder render as empty text.
        if (!site.startsWith("https://") && !site.startsWith("http://")) {
            return net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed(key, "");
        }
        // The visible text drops the scheme while the click target keeps the full URL.
        String url = site + path;
        return net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.component(key,
                net.kyori.adventure.text.Component.text(url.replaceFirst("^https?://", ""))
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.openUrl(url))
                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                net.kyori.adventure.text.Component.text(hover))));
    }

    /**
     * The saved site rules in full: numbered section headings and rules, between the configured frame
     * lines.
     */
    private void rules(CommandSource src, List<tech.quavonex.core.content.SiteRules.Section> sections,
                       net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] tags) {
        // Frame lines from gameFrame(true) go before the rules and those from gameFrame(false)
        // after, both rendered with the text-command placeholders.
        for (String line : core.siteRules().gameFrame(true)) {
            src.sendMessage(core.lang().render(line, tags));
        }
        String sectionLine = core.config().string("site-rules.section", "<gold><number>. <section></gold>");
        String ruleLine = core.config().string("site-rules.rule", "<gray><number></gray> <white><rule></white>");
        // Numbering example: with one section, its rules read "1.", "2.", and so on. With three
        // sections, the second heading gets number 2 and its third rule reads "2.3".
        boolean one = sections.size() == 1;
        for (int i = 0; i < sections.size(); i++) {
            var section = sections.get(i);
            // With a single section there is no heading and the rules carry plain numbers.
            if (!one) {
                src.sendMessage(core.lang().render(sectionLine, p("number", i + 1), p("section", section.title())));
            }
            for (int j = 0; j < section.rules().size(); j++) {
                src.sendMessage(core.lang().render(ruleLine,
                        p("number", one ? (j + 1) + "." : (i + 1) + "." + (j + 1)),
                        p("rule", section.rules().get(j))));
            }
        }
        for (String line : core.siteRules().gameFrame(false)) {
            src.sendMessage(core.lang().render(line, tags));
        }
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        // Nothing is scheduled when the join MOTD is switched off or no "motd" lines are
        // configured.
        if (!core.config().bool("player-commands.motd-on-join", true)
                || core.config().stringList("text-commands.motd").isEmpty()) {
            return;
        }
        Player pl = event.getPlayer();
        // Shown shortly after joining rather than at once.
        core.proxy().getScheduler().buildTask(core, () -> {
            if (pl.isActive()) {
                text(pl, "motd");
            }
        }).delay(2, TimeUnit.SECONDS).schedule();
    }

    // --- seen / playtime / online / ping ------------------------------------------------------------

    private void seen(CommandSource src, String label, String[] args) {
        need(args.length == 1);
        // The friends-only gate runs before any lookup, so a refused asker cannot learn whether
        // the player is online.
        if (notAllowed(src, args[0])) {
            return;
        }
        // A vanished target counts as offline here and falls through to the stored last_seen time.
        Player online = core.proxy().getPlayer(args[0]).filter(t -> core.canSee(src, t)).orElse(null);
        if (online != null) {
            src.sendMessage(core.lang().get("seen.online",
                    p("player", online.getUsername()),
                    p("server", online.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-"))));
            return;
        }
        if (core.database() == null) {
            src.sendMessage(core.lang().get("seen.offline-unknown", p("player", args[0])));
            return;
        }
        // A player with no players row falls back to a time of 0 for both the "ago" and the date
        // placeholders.
        find(src, args[0], t -> core.database()
                .one("SELECT last_seen FROM players WHERE uuid = ?", rs -> rs.getLong(1), t.uuid().toString())
                .thenAccept(last -> src.sendMessage(core.lang().get("seen.offline",
                        p("player", t.name()),
                        p("ago", Times.ago(last.orElse(0L))),
                        p("date", Times.date(last.orElse(0L)))))));
    }

    private void playtime(CommandSource src, String label, String[] args) {
        need(args.length <= 1);
        if (core.database() == null) {
            src.sendMessage(core.lang().get("no-database"));
            return;
        }
        // Without an argument a player asks about themselves; the console gets the usage message
        // instead.
        String name = args.length == 1 ? args[0] : (src instanceof Player pl ? pl.getUsername() : null);
        if (name == null) {
            throw new StaffCommand.Usage();
        }
        if (notAllowed(src, name)) {
            return;
        }
        // Visibility is checked on the calling thread before the database work starts. The live
        // session is only added when the target is online and visible to the asker.
        find(src, name, t -> {
            boolean visiblyOnline = core.proxy().getPlayer(t.uuid())
                    .filter(online -> core.canSee(src, online)).isPresent();
            // Captured before the async query so the session length is measured from the moment of
            // the request. Example: 3,600,000 ms stored plus a session that opened 90,000 ms
            // earlier gives 3,690,000 ms. Math.max keeps a joined_at later than now from lowering
            // the total.
            long now = System.currentTimeMillis();
            core.database().async(c -> {
                long stored = Sql.one(c, "SELECT playtime_ms FROM players WHERE uuid = ?", rs -> rs.getLong(1),
                        t.uuid().toString()).orElse(0L);
                // A vanished player is off as far as the asker can tell - showing their live session
                // would leak a login they chose not to announce.
                long live = visiblyOnline ? Sql.one(c,
                        "SELECT joined_at FROM sessions WHERE uuid = ? AND left_at IS NULL ORDER BY joined_at DESC "
                        + "LIMIT 1", rs -> now - rs.getLong(1), t.uuid().toString()).orElse(0L) : 0L;
                return stored + Math.max(0L, live);
            }).thenAccept(total -> src.sendMessage(core.lang().get(
                    t.name().equalsIgnoreCase(nameOf(src)) ? "playtime.self" : "playtime.other",
                    p("player", t.name()), p("time", Durations.format(total)))));
        });
    }

    /**
     * Read-only lookups by name only work for a player you actually play with.
     *
     * <p>Player records are not public information: someone asking about you should get an answer
     * because you are friends, not because they guessed your username.
     */
    private boolean notAllowed(CommandSource src, String name) {
        // The console and a player asking about their own name always pass.
        if (!(src instanceof Player pl) || pl.getUsername().equalsIgnoreCase(name)) {
            return false;
        }
        // Passes when the friends-only setting is off or the asker has the lookup bypass
        // permission.
        if (!core.config().bool("player-commands.others-friends-only", true)
                || pl.hasPermission(LOOKUP_ANY)) {
            return false;
        }
        // With the friends module absent or not enabled, this lookup is empty and counts as "not
        // friends", so the request is refused.
        boolean friends = core.modules().get("friends", tech.quavonex.core.module.friends.FriendsModule.class)
                .map(f -> f.isFriend(pl.getUniqueId(), name)).orElse(false);
        if (friends) {
            return false;
        }
        src.sendMessage(core.lang().get("lookup.friends-only", p("player", name)));
        return true;
    }

    /**
     * The lookup error goes to the asker as a generic error and an unknown name as not found. The
     * callback only runs for a resolved target, on whatever thread completes the lookup.
     */
    private void find(CommandSource src, String name, Consumer<Target> then) {
        core.lookup().find(name).whenComplete((t, err) -> {
            if (err != null) {
                src.sendMessage(core.lang().get("error"));
            } else if (t.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", p("player", name)));
            } else {
                then.accept(t.get());
            }
        });
    }

    private void online(CommandSource src, String label, String[] args) {
        // An empty permission setting lets everyone use the list.
        String perm = core.config().string("player-commands.list-permission", "shottycore.list");
        if (!perm.isEmpty() && !src.hasPermission(perm)) {
            src.sendMessage(core.lang().get("no-permission"));
            return;
        }
        // The TreeMap orders server sections by name, case-sensitively. Players not yet on a
        // server are grouped under "-".
        Map<String, List<String>> byServer = new TreeMap<>();
        int total = 0;
        for (Player pl : core.proxy().getAllPlayers()) {
            if (!core.canSee(src, pl)) {
                continue;
            }
            byServer.computeIfAbsent(pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-"),
                    k -> new ArrayList<>()).add(pl.getUsername());
            total++;
        }
        // When nobody is visible, the empty line is sent and the map below is empty, so no server
        // lines follow.
        src.sendMessage(core.lang().get(total == 0 ? "online.empty" : "online.header", p("count", total)));
        // Only players the asker can see are listed.
        byServer.forEach((server, names) -> {
            names.sort(String.CASE_INSENSITIVE_ORDER);
            src.sendMessage(core.lang().get("online.server",
                    p("server", server), p("count", names.size()), p("players", String.join(", ", names))));
        });
    }

    /**
     * Latency as measured by the proxy. A player the asker can't see counts as not online.
     */
    private void ping(CommandSource src, String label, String[] args) {
        need(args.length <= 1);
        if (args.length == 1 && notAllowed(src, args[0])) {
            return;
        }
        // With a name, only a visible online player counts; without one, the asker is the target
        // if they are a player.
        Player target = args.length == 1
                ? core.proxy().getPlayer(args[0]).filter(t -> core.canSee(src, t)).orElse(null)
                : (src instanceof Player pl ? pl : null);
        if (target == null) {
            if (args.length == 0) {
                throw new StaffCommand.Usage(); // console with no name to ask about
            }
            src.sendMessage(core.lang().get("msg.not-online", p("player", args[0])));
            return;
        }
        // A negative ping is shown as 0.
        src.sendMessage(core.lang().get(target == src ? "ping.self" : "ping.other",
                p("player", target.getUsername()), p("ms", Math.max(0, target.getPing()))));
    }

    private void broadcast(CommandSource src, String label, String[] args) {
        need(args.length >= 1);
        String text = join(args, 0);
        // The message is substituted into the raw format before rendering, so the format and the
        // message are parsed together as one string.
        Component line = core.lang().render(core.lang().raw("broadcast.format").replace("<message>", text));
        core.proxy().getAllPlayers().forEach(pl -> pl.sendMessage(line));
        core.proxy().getConsoleCommandSource().sendMessage(line);
        // Record who broadcast what, trimmed to 500 characters.
        core.audit().record(src, "broadcast", null, text.length() > 500 ? text.substring(0, 500) : text);
    }

}
