/*
 * Implements private messaging, replies, ignore lists, a message toggle, social spy and offline
 * mail for players and the console on a Velocity proxy. /msg and /reply both go through deliver,
 * which checks self-messaging, length, mutes, the chat filter, ignores and the toggle before it
 * sends both sides, records reply partners, notifies the monitor module and copies spies.
 * Per-player settings live in the settings map, loaded asynchronously from the database on enable
 * and on login and dropped on quit; the toggle commands and ignore changes update that cache first
 * and then write to the database. Sending mail reserves a cooldown slot, resolves the recipient by
 * name, then checks ignores and the unread cap and inserts the row inside one asynchronous
 * database task. Reading mail marks one page of unread rows as read. Hidden senders are recorded
 * per recipient in heardFrom so that replies still reach them.
 */
package tech.quavonex.core.module.messaging;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsHook;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.filter.ChatFilterModule;
import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.module.punish.PunishmentsModule;
import tech.quavonex.core.util.Times;

/**
 * Private messages, reply, ignore, message toggle, social spy and mail.
 *
 * <p>In the database: {@code player_settings}, {@code ignores}, {@code mail}.
 */
public final class MessagingModule extends AbstractModule {

    /**
     * Guards /socialspy, and deliver copies a message only to players who hold this permission and
     * also have the cached spy flag set.
     */
    public static final String SPY = "shottycore.socialspy";

    /**
     * Lets a player sender skip the recipient's message toggle and ignore list on /msg and mail,
     * and skip the mail cooldown; non-player senders are treated as bypassing without it.
     */
    public static final String BYPASS = "shottycore.msg.bypass";

    /**
     * A target holding this permission cannot be added to an ignore list; it is checked live for
     * online targets and through LuckPerms for offline ones.
     */
    public static final String EXEMPT = "shottycore.ignore.exempt";

    /** The console's UUID, for messages addressed to it rather than a player. */
    private static final UUID CONSOLE = new UUID(0, 0);
    /**
     * deliver cuts longer text to this many characters, so a 300-character message arrives as its
     * first 256; mail uses its own limit of 500.
     */
    private static final int MAX_LENGTH = 256;
    /**
     * How many unread mails one /mail read shows, and so the most rows it marks read per call.
     */
    private static final int MAIL_PAGE = 10;

    /**
     * Immutable snapshot: ignored is stored through Set.copyOf, so every change builds a new
     * record and puts it into the settings map rather than editing one in place.
     */
    private record Settings(boolean msgOff, boolean spy, Set<UUID> ignored) {}

    /**
     * What of returns for a player with no cached entry, including before the asynchronous load
     * finishes: accepting messages, no spy, ignoring nobody.
     */
    private static final Settings NONE = new Settings(false, false, Set.of());

    /**
     * One unread mail row; at is the created_at time in milliseconds and is shown through
     * Times.ago.
     */
    private record Mail(long id, String from, String message, long at) {}

    /**
     * Keyed by player UUID and written from database threads as well as command threads, hence the
     * concurrent map.
     */
    private final Map<UUID, Settings> settings = new ConcurrentHashMap<>();
    /**
     * Both directions are written on each successful delivery so either side can /reply;
     * non-player sources are stored under CONSOLE.
     */
    private final Map<UUID, UUID> lastPartner = new ConcurrentHashMap<>();
    /** When each player last sent mail, for the send cooldown. Kept in memory only. */
    private final Map<UUID, Long> lastMail = new ConcurrentHashMap<>();
    /** For each player, the hidden staff who have messaged them, so the player can still reach
     *  them. Dropped on quit. */
    private final Map<UUID, Set<UUID>> heardFrom = new ConcurrentHashMap<>();

    public MessagingModule(QuavonexCore core) {super(core);}

    @Override public String id() {return "messaging";}
    @Override public boolean needsDatabase() {return true;}
    @Override public boolean onByDefault() {return true;}

    @Override
    public void enable() {
        // Registers onLogin and onQuit as event subscribers.
        listen(this);

        // One configured permission guards every command here except /socialspy, which uses SPY
        // instead.
        var perm = core.config().string("messaging.permission", "");
        // Only the msg and reply aliases come from config; the other commands have fixed names.
        register(StaffCommand.of(core, perm, "msg", this::msg), "messaging.msg-commands",
                List.of("msg", "tell", "w", "whisper", "m", "pm", "dm"));
        register(StaffCommand.of(core, perm, "reply", this::reply, (s, a) -> List.of()),
                "messaging.reply-commands", List.of("r", "reply"));
        command(StaffCommand.of(core, perm, "ignore", this::ignore),
                "ignore", "unignore");
        command(StaffCommand.of(core, perm, "msgtoggle", this::msgToggle,
                (s, a) -> List.of()), "msgtoggle");
        command(StaffCommand.of(core, SPY, "socialspy", this::socialSpy,
                (s, a) -> List.of()), "socialspy");
        // Tab completion: the first argument completes to read, send or clear, and the second
        // argument of send suggests player names through the lookup service.
        command(StaffCommand.of(core, perm, "mail", this::mail, (s, a) ->
                a.length <= 1 ? StaffCommand.startingWith(a.length == 0 ? "" : a[0], List.of("read", "send", "clear"))
                : a.length == 2 && a[0].equalsIgnoreCase("send")
                        ? core.lookup().suggest(s, a[1]) : List.of()), "mail");

        // Players already connected would otherwise run on defaults until they reconnect.
        core.proxy().getAllPlayers().forEach(pl -> load(pl, false));
    }

    /**
     * Registers {@code configKey}'s aliases, falling back to {@code fallback} when the list is
     * absent or empty.
     */
    private void register(StaffCommand command, String configKey, List<String> fallback) {
        // The first configured name becomes the command and the rest its aliases, so a list of
        // tell and t registers tell with the alias t.
        var names = core.config().stringList(configKey);
        if (names.isEmpty()) names = fallback;
        command(command, names.getFirst(), names.subList(1, names.size()).toArray(String[]::new));
    }

    @Override
    protected void onDisable() {
        // These caches are refilled only through load, which enable runs for every player already
        // online.
        settings.clear();
        lastPartner.clear();
        heardFrom.clear();
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {load(event.getPlayer(), true);}

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        var id = event.getPlayer().getUniqueId();
        // Drops the quitting player's cached settings, reply partner, mail cooldown and own
        // heard-from set.
        settings.remove(id);
        lastPartner.remove(id);
        lastMail.remove(id);
        heardFrom.remove(id);
        // Also removes the quitting player from every other player's heard-from set, so nobody can
        // still reply to them through that route.
        heardFrom.values().forEach(senders -> senders.remove(id));
    }

    /**
     * Loads the player's settings and ignore list, and optionally tells them about unread mail.
     */
    private void load(Player pl, boolean tellAboutMail) {
        // The database stores UUIDs as strings.
        var id = pl.getUniqueId().toString();
        core.database().async(c -> {
            // With no player_settings row, new boolean[2] makes both flags false.
            var flags = Sql.one(c, "SELECT msg_off, social_spy FROM player_settings WHERE uuid = ?",
                    rs -> new boolean[] {rs.getBoolean(1), rs.getBoolean(2)}, id).orElse(new boolean[2]);
            var ignored = new HashSet<>(Sql.query(c, "SELECT ignored_uuid FROM ignores WHERE uuid = ?",
                    rs -> UUID.fromString(rs.getString(1)), id));
            // Runs on a database thread before the mail count, so settings are cached even if
            // nobody is told about mail.
            settings.put(pl.getUniqueId(), new Settings(flags[0], flags[1], Set.copyOf(ignored)));
            // The unread count becomes the result handed to thenAccept.
            return Sql.count(c, "SELECT COUNT(*) FROM mail WHERE to_uuid = ? AND read_at IS NULL", id);
        }).thenAccept(unread -> {
            // Only logins pass true, so players loaded during enable are not told; the notice goes
            // through the proxy scheduler three seconds later and is skipped when the count is
            // zero.
            if (tellAboutMail && unread != 0) core.proxy().getScheduler()
                    .buildTask(core, () -> pl.sendMessage(core.lang().get("mail.unread",
                            StaffCommand.p("count", unread)))).delay(3, TimeUnit.SECONDS).schedule();
        });
    }

    /**
     * Drops {@code staff} from every player's list of hidden senders.
     */
    public void visibilityChanged(UUID staff) {heardFrom.values().forEach(senders -> senders.remove(staff));}

    // --- settings ----------------------------------------------------------------------------

    private Settings of(UUID id) {return settings.getOrDefault(id, NONE);}

    /** Whether {@code player} has put {@code other} on their block list. */
    public boolean ignores(UUID player, UUID other) {return of(player).ignored().contains(other);}

    /** Whether {@code player} has social spy on. */
    public boolean spying(UUID player) {return of(player).spy();}

    // --- messaging ---------------------------------------------------------------------------

    private Component prefixOf(CommandSource src) {
        // Only players get a prefix, and only when LuckPerms is present; every other case yields
        // an empty component.
        return core.hasLuckPerms() && src instanceof Player pl ? LuckPermsHook.prefix(pl.getUniqueId()) : Component.empty();
    }

    /**
     * Every non-player source maps to the same CONSOLE id, so reply tracking and the self-message
     * check treat them as one sender.
     */
    private static UUID idOf(CommandSource src) {return src instanceof Player pl ? pl.getUniqueId() : CONSOLE;}
    /** The player's name, or the configured console name. */
    private String nameOf(CommandSource src) {return src instanceof Player pl ? pl.getUsername() : core.lang().raw("console-name");}

    /**
     * The online player called {@code name} if {@code viewer} can reach them, otherwise null.
     */
    private Player visible(CommandSource viewer, String name) {
        // A player the viewer cannot reach resolves to null just like an offline one, so /msg
        // answers not-online either way.
        return core.proxy().getPlayer(name).filter(t -> reachable(viewer, t)).orElse(null);
    }

    /**
     * Whether {@code from} can see {@code target}, or has been messaged by {@code target} while
     * {@code target} was hidden.
     */
    private boolean reachable(CommandSource from, Player target) {
        // The second clause lets a player answer a hidden staff member who messaged them first,
        // using the set deliver filled under the player's id.
        return core.canSee(from, target)
                || heardFrom.getOrDefault(idOf(from), Set.of()).contains(target.getUniqueId());
    }

    private void msg(CommandSource src, String label, String[] args) {
        // A target name plus at least one word of text is required.
        StaffCommand.need(args.length >= 2);
        var target = visible(src, args[0]);
        if (target == null) {src.sendMessage(core.lang().get("msg.not-online", StaffCommand.p("player", args[0]))); return;}
        // The text starts at the second argument; the alias used is passed on so the chat filter
        // can tell whether it already watches that command.
        deliver(src, target, StaffCommand.join(args, 1), label);
    }

    private void reply(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        // No stored partner gives msg.nobody; CONSOLE resolves to the console source; a player
        // must still be online and reachable, otherwise msg.gone.
        var last = lastPartner.get(idOf(src));
        var target = last == null ? null
                : last.equals(CONSOLE) ? core.proxy().getConsoleCommandSource()
                : core.proxy().getPlayer(last).filter(t -> reachable(src, t)).<CommandSource>map(p -> p).orElse(null);
        if (target == null) {
            src.sendMessage(core.lang().get(last == null ? "msg.nobody" : "msg.gone"));
            return;
        }
        // Every argument is message text, since the target comes from lastPartner.
        deliver(src, target, StaffCommand.join(args, 0), label);
    }

    /** Sends {@code text} from one side to the other, screened, spied on, and remembered. */
    private void deliver(CommandSource from, CommandSource to, String text, String label) {
        var fromId = idOf(from);
        var toId = idOf(to);

        // Compares ids rather than sources, so console messaging console is also refused.
        if (fromId.equals(toId)) {from.sendMessage(core.lang().get("msg.self")); return;}
        // Truncation happens before screening, so the filter, the recipient and spies all see the
        // same text.
        if (text.length() > MAX_LENGTH) text = text.substring(0, MAX_LENGTH);

        var toName = nameOf(to);
        var fromName = nameOf(from);

        // Mute and filter checks apply only to player senders; the console skips both.
        if (from instanceof Player sender) {
            // Muted players can't message; the chat filter screens the text unless it already
            // watches this command.
            if (core.modules().get("punishments", PunishmentsModule.class)
                    .flatMap(m -> m.muteOf(sender.getUniqueId())).isPresent()) {
                from.sendMessage(core.lang().get("msg.muted")); return;
            }
            // A final copy of text for the lambda, since text may have been reassigned by the
            // truncation.
            var body = text;
            // With no chat-filter module, orElse(false) never blocks; with one, screen runs only
            // for a label it does not already watch.
            if (core.modules().get("chat-filter", ChatFilterModule.class)
                    .map(f -> !f.watches(label) && f.screen(sender, "/" + label + " " + toName + " " + body, body))
                    .orElse(false)) {
                from.sendMessage(core.lang().get("filter.blocked")); return;
            }
        }

        // Nobody can message a player they ignore; the recipient's toggle and ignore list stop
        // every player sender without the bypass permission.
        if (to instanceof Player) {
            // The sender's own ignore list is checked without any bypass.
            if (of(fromId).ignored().contains(toId)) {
                from.sendMessage(core.lang().get("msg.you-ignore", StaffCommand.p("player", toName)));
                return;
            }
            // Non-player senders always count as bypassing.
            boolean bypass = !(from instanceof Player) || from.hasPermission(BYPASS);
            // For example, a recipient with msgOff set and a sender without BYPASS gets
            // msg.not-accepting, the same reply as for being ignored, so the sender cannot tell
            // which applies.
            if (!bypass && (of(toId).msgOff() || of(toId).ignored().contains(fromId))) {
                from.sendMessage(core.lang().get("msg.not-accepting", StaffCommand.p("player", toName)));
                return;
            }
        }

        var fromPrefix = prefixOf(from);
        var toPrefix = prefixOf(to);

        // Each side sees the other party's name and prefix.
        from.sendMessage(core.lang().get("msg.sent", StaffCommand.p("player", toName),
                StaffCommand.p("message", text), Placeholder.component("prefix", toPrefix)));
        to.sendMessage(core.lang().get("msg.received", StaffCommand.p("player", fromName),
                StaffCommand.p("message", text), Placeholder.component("prefix", fromPrefix)));

        // Reached only after every check passes, so a refused message never changes either side's
        // reply target.
        lastPartner.put(fromId, toId);
        lastPartner.put(toId, fromId);
        // A final copy for the monitor lambda.
        var sent = text;
        // The last argument is false here; sendMail passes true for mail.
        core.modules().get("monitor", MonitorModule.class)
                .ifPresent(m -> m.privateMessage(from, toId, toName, sent, false));

        // A hidden sender stays reachable for the recipient's reply.
        if (from instanceof Player one && core.isHidden(one))
            heardFrom.computeIfAbsent(toId, k -> ConcurrentHashMap.newKeySet()).add(fromId);

        // Copy to everyone with social spy on and the permission, except the two ends.
        var spy = core.lang().get("msg.spy",
                StaffCommand.p("from", fromName), StaffCommand.p("to", toName), StaffCommand.p("message", text),
                Placeholder.component("from_prefix", fromPrefix),
                Placeholder.component("to_prefix", toPrefix));
        // Skips both ends and requires both the cached spy flag and the SPY permission, so losing
        // the permission stops copies without clearing the stored flag.
        for (var pl : core.proxy().getAllPlayers()) {
            var id = pl.getUniqueId();
            if (!id.equals(fromId) && !id.equals(toId) && of(id).spy() && pl.hasPermission(SPY)) pl.sendMessage(spy);
        }
    }

    private void msgToggle(CommandSource src, String label, String[] a) {
        if (src instanceof Player pl) {
            // The reply is picked from the old value: if msgOff was true it becomes false and
            // msg.toggle-on is sent.
            var now = of(pl.getUniqueId());
            save(pl, new Settings(!now.msgOff(), now.spy(), now.ignored()));
            src.sendMessage(core.lang().get(now.msgOff() ? "msg.toggle-on" : "msg.toggle-off"));
        } else {
            src.sendMessage(core.lang().get("players-only"));
        }
    }

    private void socialSpy(CommandSource src, String label, String[] a) {
        if (src instanceof Player pl) {
            // As with the toggle, the old spy value picks the reply: true before means it is now
            // off.
            var now = of(pl.getUniqueId());
            save(pl, new Settings(now.msgOff(), !now.spy(), now.ignored()));
            src.sendMessage(core.lang().get(now.spy() ? "msg.spy-off" : "msg.spy-on"));
        } else {
            src.sendMessage(core.lang().get("players-only"));
        }
    }

    private void save(Player pl, Settings s) {
        // The cache changes at once and the database write is started without waiting, so later
        // checks see the new value immediately.
        settings.put(pl.getUniqueId(), s);
        // An upsert keyed on uuid, using MySQL ON DUPLICATE KEY syntax, so the first save inserts
        // the row and later saves overwrite both flags.
        core.database().update("""
                INSERT INTO player_settings (uuid, msg_off, social_spy, updated_at) VALUES (?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE msg_off = VALUES(msg_off), social_spy = VALUES(social_spy), updated_at = VALUES(updated_at)""",
                pl.getUniqueId().toString(), s.msgOff(), s.spy(), System.currentTimeMillis());
    }

    private void ignore(CommandSource src, String label, String[] a) {
        if (!(src instanceof Player pl)) {src.sendMessage(core.lang().get("players-only")); return;}
        var me = pl.getUniqueId().toString();

        // With no arguments, lists the names stored when each ignore was added, sorted by name.
        if (a.length == 0) {
            core.database().query("SELECT ignored_name FROM ignores WHERE uuid = ? ORDER BY ignored_name",
                    rs -> rs.getString(1), me).thenAccept(names -> src.sendMessage(names.isEmpty()
                    ? core.lang().get("ignore.none")
                    : core.lang().get("ignore.list", StaffCommand.p("players", String.join(", ", names)))));
            return;
        }
        // Looked up by name, whether online or not
        core.lookup().find(a[0]).thenCompose(found -> {
            // The name is resolved through the lookup service, so offline players can be ignored
            // too.
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", a[0])));
                return done();
            }
            var t = found.get();
            // A player cannot ignore themselves.
            if (t.uuid().equals(pl.getUniqueId())) {src.sendMessage(core.lang().get("ignore.self")); return done();}

            // The snapshot taken here is reused after the asynchronous exempt check, both for
            // removal and for addition.
            var now = of(pl.getUniqueId());
            var ignored = new HashSet<>(now.ignored());
            // Running the command on someone already ignored removes them; the label is never
            // checked, so ignore and unignore both toggle.
            if (ignored.remove(t.uuid())) {
                settings.put(pl.getUniqueId(), new Settings(now.msgOff(), now.spy(), Set.copyOf(ignored)));
                src.sendMessage(core.lang().get("ignore.removed", StaffCommand.p("player", t.name())));
                return core.database().update("DELETE FROM ignores WHERE uuid = ? AND ignored_uuid = ?",
                        me, t.uuid().toString()).thenApply(n -> null);
            }
            // The exempt permission is checked for offline targets too, through LuckPerms when present.
            var exempt = core.proxy().getPlayer(t.uuid())
                    .map(o -> CompletableFuture.completedFuture(o.hasPermission(EXEMPT)))
                    .orElseGet(() -> core.hasLuckPerms()
                            ? LuckPermsHook.hasPermission(t.uuid(), EXEMPT)
                            : CompletableFuture.completedFuture(false));
            // Both branches return futures, so the database write or done() completes the chain
            // and failures reach the exceptionally handler.
            return exempt.thenCompose(isExempt -> {
                if (isExempt) {
                    src.sendMessage(core.lang().get("ignore.exempt", StaffCommand.p("player", t.name())));
                    return done();
                }
                ignored.add(t.uuid());
                // The cache is updated before the insert completes.
                settings.put(pl.getUniqueId(), new Settings(now.msgOff(), now.spy(), Set.copyOf(ignored)));
                src.sendMessage(core.lang().get("ignore.added", StaffCommand.p("player", t.name())));
                // INSERT IGNORE leaves an existing row in place instead of failing on a duplicate.
                return core.database().update("INSERT IGNORE INTO ignores (uuid, ignored_uuid, ignored_name, created_at) VALUES (?, ?, ?, ?)",
                        me, t.uuid().toString(), t.name(), System.currentTimeMillis()).thenApply(n -> null);
            });
        }).exceptionally(e -> {core.logger().error("/ignore failed", e); src.sendMessage(core.lang().get("error")); return null;});
    }

    /**
     * An already-completed empty future, used to end a thenCompose branch without further work.
     */
    private static CompletableFuture<Void> done() {return CompletableFuture.completedFuture(null);}

    // --- mail --------------------------------------------------------------------------------

    private void mail(CommandSource src, String label, String[] a) {
        // The subcommand is matched case-insensitively with Locale.ROOT; no arguments map to the
        // empty case.
        switch (a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT)) {
            // Needs the subcommand, a recipient and at least one word.
            case "send" -> {StaffCommand.need(a.length >= 3); sendMail(src, a[1], StaffCommand.join(a, 2));}
            case "read" -> readMail(src);
            // Deletes only mail that has already been read
            case "clear" -> {
                // Unread mail is kept; the number of deleted rows is reported back.
                if (src instanceof Player pl) core.database()
                        .update("DELETE FROM mail WHERE to_uuid = ? AND read_at IS NOT NULL", pl.getUniqueId().toString())
                        .thenAccept(n -> src.sendMessage(core.lang().get("mail.cleared", StaffCommand.p("count", n))));
                else src.sendMessage(core.lang().get("players-only"));
            }
            case "" -> {
                // With no arguments a player gets the unread count, while a non-player gets the
                // usage error.
                if (src instanceof Player pl) core.database().async(c -> Sql.count(c,
                        "SELECT COUNT(*) FROM mail WHERE to_uuid = ? AND read_at IS NULL", pl.getUniqueId().toString()))
                        .thenAccept(n -> src.sendMessage(core.lang().get(n == 0 ? "mail.none" : "mail.unread",
                                StaffCommand.p("count", n))));
                else throw new StaffCommand.Usage();
            }
            default -> throw new StaffCommand.Usage();
        }
    }

    private void sendMail(CommandSource src, String name, String text) {
        var fromId = idOf(src);
        // Mail is cut to 500 characters, not MAX_LENGTH.
        var message = text.length() > 500 ? text.substring(0, 500) : text;
        // Stays zero for non-player senders, which never reserve a cooldown slot.
        long sentAt = 0;
        // Same screening and mute rules as /msg
        if (src instanceof Player pl) {
            var mute = core.modules().get("punishments", PunishmentsModule.class)
                    .flatMap(m -> m.muteOf(pl.getUniqueId()));
            if (mute.isPresent()) {src.sendMessage(core.lang().get("mail.muted")); return;}
            boolean blocked = core.modules().get("chat-filter", ChatFilterModule.class)
                    .map(f -> !f.watches("mail") && f.screen(pl, "/mail send " + name + " " + message, message))
                    .orElse(false);
            if (blocked) {src.sendMessage(core.lang().get("filter.blocked")); return;}

            // Reserved before the lookup, so that sending twice quickly can't pass the cooldown
            // in parallel.
            var now = System.currentTimeMillis();
            // The configured seconds become milliseconds, so the default of 10 gives 10000.
            var wait = TimeUnit.SECONDS.toMillis(core.config().integer("messaging.mail-cooldown-seconds", 10));
            var prev = lastMail.get(fromId);
            if (prev != null && now - prev < wait && !pl.hasPermission(BYPASS)) {
                src.sendMessage(core.lang().get("mail.cooldown",
                        StaffCommand.p("seconds", (wait - (now - prev)) / 1000 + 1)));
                return;
            }
            // The slot is claimed now, before any asynchronous work.
            lastMail.put(fromId, now);
            sentAt = now;
        }
        var max = core.config().integer("messaging.mail-max-unread", 50);
        var fromName = nameOf(src);
        // Computed on the command thread and only read inside the database task.
        boolean bypass = !(src instanceof Player) || src.hasPermission(BYPASS);
        // A final copy of sentAt for the lambdas that may release the slot.
        var stamp = sentAt;

        core.lookup().find(name).thenCompose(found -> {
            if (found.isEmpty()) {
                // The two-argument remove releases the slot only if it still holds this send's
                // stamp, so a newer reservation is left alone.
                lastMail.remove(fromId, stamp);
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", name)));
                return done();
            }
            var t = found.get();
            if (t.uuid().equals(fromId)) {lastMail.remove(fromId, stamp); src.sendMessage(core.lang().get("msg.self")); return done();}

            var to = t.uuid().toString();
            // The ignore check, the unread cap and the insert run in one task on the same
            // connection, and the result is a language key.
            return core.database().async(c -> {
                // The recipient's ignore list applies unless the sender bypasses it, as on /msg
                if (!bypass && Sql.count(c, "SELECT COUNT(*) FROM ignores WHERE uuid = ? AND ignored_uuid = ?",
                        to, fromId.toString()) > 0) return "mail.not-accepting";
                // Unread mail is capped per recipient
                if (Sql.count(c, "SELECT COUNT(*) FROM mail WHERE to_uuid = ? AND read_at IS NULL", to) >= max)
                    return "mail.full";
                // from_uuid is stored as null for non-player senders, while from_name always holds
                // the display name.
                Sql.update(c, "INSERT INTO mail (to_uuid, from_uuid, from_name, message, created_at) VALUES (?, ?, ?, ?, ?)",
                        to, src instanceof Player ? fromId.toString() : null, fromName, message, System.currentTimeMillis());
                return "mail.sent";
            }).thenAccept(key -> {
                // A refused send doesn't use up the cooldown
                if (!key.equals("mail.sent")) lastMail.remove(fromId, stamp);
                src.sendMessage(core.lang().get(key, StaffCommand.p("player", t.name())));
                if (!key.equals("mail.sent")) return;
                // Only a recipient online on this proxy gets the new-mail notice.
                core.proxy().getPlayer(t.uuid()).ifPresent(online ->
                        online.sendMessage(core.lang().get("mail.new", StaffCommand.p("player", fromName))));
                core.modules().get("monitor", MonitorModule.class)
                        .ifPresent(m -> m.privateMessage(src, t.uuid(), t.name(), message, true));
            });
        }).exceptionally(e -> {core.logger().error("/mail send failed", e); src.sendMessage(core.lang().get("error")); return null;});
    }

    private void readMail(CommandSource src) {
        if (!(src instanceof Player pl)) {src.sendMessage(core.lang().get("players-only")); return;}
        var me = pl.getUniqueId().toString();
        core.database().async(c -> {
            // Takes the oldest unread rows first, at most MAIL_PAGE of them.
            var page = Sql.query(c, "SELECT id, from_name, message, created_at FROM mail "
                            + "WHERE to_uuid = ? AND read_at IS NULL ORDER BY created_at LIMIT " + MAIL_PAGE,
                    rs -> new Mail(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getLong(4)), me);
            var now = System.currentTimeMillis();
            // Each shown row is marked read with one shared timestamp before the page is sent to
            // the player.
            for (var m : page) Sql.update(c, "UPDATE mail SET read_at = ? WHERE id = ?", now, m.id());
            // Counted after marking, so it is what remains for the next read.
            long left = Sql.count(c, "SELECT COUNT(*) FROM mail WHERE to_uuid = ? AND read_at IS NULL", me);
            return Map.entry(page, left);
        }).thenAccept(res -> {
            // Nothing unread gives mail.none and no header.
            if (res.getKey().isEmpty()) {src.sendMessage(core.lang().get("mail.none")); return;}
            var lines = new ArrayList<Component>();
            lines.add(core.lang().get("mail.header", StaffCommand.p("count", res.getKey().size())));
            for (var m : res.getKey()) lines.add(core.lang().get("mail.line",
                    StaffCommand.p("player", m.from()), StaffCommand.p("when", Times.ago(m.at())),
                    StaffCommand.p("message", m.message())));
            // A remaining count above zero picks mail.more instead of mail.footer.
            lines.add(core.lang().get(res.getValue() > 0 ? "mail.more" : "mail.footer",
                    StaffCommand.p("count", res.getValue())));
            // Each line is sent as its own message.
            lines.forEach(src::sendMessage);
        });
    }
}
