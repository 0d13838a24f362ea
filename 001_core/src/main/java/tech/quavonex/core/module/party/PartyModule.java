/*
 * Runs player parties on the proxy: the /party and party-chat commands, the listeners for login,
 * disconnect and server switches, and a five-second tick that expires invites and drops members
 * away too long. All membership, invites and away times live in one Parties instance; every
 * command reads or changes it and gets back Snapshot values to announce. Invite privacy is a
 * second in-memory map, loaded from player_settings on login and written back when changed. After
 * any change to a party, each member's backend is sent the new state over the chat-guard PARTY
 * channel, and enable and onDisable resend or clear that state for everyone online.
 */
package tech.quavonex.core.module.party;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.filter.ChatFilterModule;
import tech.quavonex.core.module.friends.FriendsModule;
import tech.quavonex.core.module.messaging.MessagingModule;
import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.module.punish.Punishment;
import tech.quavonex.core.module.punish.PunishmentsModule;

import static tech.quavonex.core.command.StaffCommand.p;

/**
 * Parties — groups of players who travel together.
 *
 * <p>Commands, all under one name:
 * <pre>
 *   /party                what is my party
 *   /party &lt;player&gt;         invite them      (shortcut: /p)
 *   /party accept [leader]
 *   /party deny   [leader]
 *   /party leave
 *   /party kick &lt;player&gt;    leader only
 *   /party transfer &lt;player&gt; leader only
 *   /party disband            leader only
 *   /party warp               bring everyone here   leader, with cooldown
 *   /party follow [on|off]    go where they go
 *   /party invites &lt;setting&gt;  anyone | friends | nobody
 *   /pc &lt;message&gt;  or  /party chat      (shortcut: /pchat)
 * </pre>
 *
 * <p>The group state lives in {@link Parties}: leader, members, invites,
 * who is away and since when.
 *
 * <p>Players follow the leader between servers unless they turn it off,
 * and never onto a server in the {@code party.no-follow-servers} list.
 *
 * <p>"Friends only" asks the friends module whether the two are friends,
 * and ignores from the messaging module block invites whatever the setting.
 */
public final class PartyModule extends AbstractModule {

    public static final String MANAGE = "shottycore.party.manage";

    /**
     * A player's invite privacy. Command input and database values are upper-cased and passed to
     * valueOf, so the words "anyone", "friends" and "nobody" must stay equal to these constant
     * names. A player with no entry is treated as ANYONE.
     */
    enum Invites {
        ANYONE,
        FRIENDS,
        NOBODY
    }

    public PartyModule(QuavonexCore core) { super(core); }

    /**
     * Holds every party, pending invite and away mark; it persists across a disable and enable of
     * this module, so enable resends each player's state from it.
     */
    private final Parties parties = new Parties();
    /**
     * Filled asynchronously by load on login, replaced by /party invites, and dropped on
     * disconnect and on disable.
     */
    private final Map<UUID, Invites> invites = new ConcurrentHashMap<>();
    /**
     * Players who opted out of following the leader; following is the default, so only opt-outs
     * are stored. Entries are removed only when a player is dropped from their party or quits with
     * no grace time.
     */
    private final Set<UUID> stay = ConcurrentHashMap.newKeySet();
    /**
     * Leader id to the time of their last accepted /party warp, for the configurable cooldown.
     */
    private final Map<UUID, Long> lastWarp = new ConcurrentHashMap<>();
    /**
     * Sender id to the time of their last accepted invite attempt, for the 1.5 second rate limit.
     */
    private final Map<UUID, Long> lastInvite = new ConcurrentHashMap<>();
    /**
     * Kept as one instance so onDisable can remove exactly the hook that enable added.
     */
    private final Consumer<Player> onConnect = this::tellServer;

    @Override public String id() { return "party"; }
    @Override public boolean needsDatabase() { return true; }
    @Override public boolean onByDefault() { return true; }

    @Override
    public void enable() {
        listen(this);
        // An unset permission reads as the empty string, which is handed to StaffCommand as is.
        String perm = core.config().string("party.permission", "");

        // The first configured name is the command and the rest are aliases; names() never returns
        // an empty list here, so getFirst is always defined.
        List<String> names = names("party.commands", List.of("party", "p"));
        command(StaffCommand.of(
                        core, perm, "party", this::party, this::suggest),
                names.getFirst(), names.subList(1, names.size()).toArray(String[]::new));

        List<String> chat = names("party.chat-commands", List.of("pc", "pchat"));
        // Everything typed after the chat command, from the first word on, is joined into the
        // message.
        command(StaffCommand.of(
                        core, perm, "party-chat", (src, label, args) ->
                        chat(src, StaffCommand.join(args, 0)),
                        (s, a) -> List.of()),
                chat.getFirst(), chat.subList(1, chat.size()).toArray(String[]::new));

        // Each later backend connection of a player resends their party state through tellServer.
        core.chatGuard().onConnect(onConnect);

        // Load invite settings for players already online.
        core.proxy().getAllPlayers().forEach(this::load);
        // A reload's onDisable cleared every member's server state, and the parties outlive it.
        core.proxy().getAllPlayers().forEach(this::tellServer);

        // Starts five seconds after enable and repeats every five seconds, so an expired invite or
        // grace window is acted on up to five seconds late.
        task(core.proxy().getScheduler().buildTask(core, this::tick)
                .delay(5L, TimeUnit.SECONDS).repeat(5L, TimeUnit.SECONDS).schedule());
    }

    @Override
    protected void onDisable() {
        // Removed before clearing state so no connect hook can resend a party while this module is
        // off.
        core.chatGuard().removeConnectHook(onConnect);
        // Clear the party state on every member's server.
        for (Parties.Snapshot s : parties.all())
            for (UUID m : s.members().keySet())
                core.proxy().getPlayer(m).ifPresent(p -> sendParty(p, null));
        // The settings map is emptied; enable reloads it from the database for everyone online.
        invites.clear();
    }

    /**
     * Falls back when the config list is missing or empty, so a blank config keeps the default
     * command names.
     */
    private List<String> names(String key, List<String> fallback) {
        List<String> l = core.config().stringList(key);
        return l.isEmpty() ? fallback : l;
    }

    private int max() {
        // Clamped to 2..50: a configured 100 gives 50, 1 gives 2, and unset gives 12.
        return Math.max(2, Math.min(50, core.config().integer("party.max-size", 12)));
    }

    private long inviteMillis() {
        // At least ten seconds: a configured 5 gives 10 000 ms, the default 60 gives 60 000 ms.
        return TimeUnit.SECONDS.toMillis(Math.max(10,
                core.config().integer("party.invite-seconds", 60)));
    }

    private long graceMillis() {
        // Minutes, never negative; 0 makes a disconnect remove the player at once instead of
        // marking them away.
        return TimeUnit.MINUTES.toMillis(Math.max(0,
                core.config().integer("party.away-minutes", 5)));
    }

    /**
     * Global switch checked by onServer before any following is done.
     */
    private boolean follows() { return core.config().bool("party.follow-leader", true); }

    // ------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------

    private static final List<String> SUBS = List.of("invite", "accept", "deny", "leave", "kick",
            "transfer", "disband", "list", "warp", "chat", "follow", "invites", "help");

    private void party(CommandSource src, String label, String[] args) {
        // Console and other non-player sources are refused because every action needs a party
        // member.
        if (!(src instanceof Player pl)) { src.sendMessage(core.lang().get("players-only")); return; }

        if (args.length == 0) { list(pl); return; }

        // An unknown first word is a name, so /party Steve invites Steve.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // Subcommands that take a name require exactly two words, so "/party kick" alone or
            // with extra words fails the need check.
            case "invite", "add" -> { StaffCommand.need(args.length == 2); invite(pl, args[1]); }
            case "accept", "join" -> accept(pl, args.length > 1 ? args[1] : null);
            case "deny", "decline" -> deny(pl, args.length > 1 ? args[1] : null);
            case "leave", "quit" -> leave(pl);
            case "kick", "remove" -> { StaffCommand.need(args.length == 2); kick(pl, args[1]); }
            case "transfer", "promote", "leader" -> { StaffCommand.need(args.length == 2); transfer(pl, args[1]); }
            case "disband" -> disband(pl);
            case "list", "info" -> list(pl);
            case "warp" -> warp(pl);
            case "chat" -> chat(pl, StaffCommand.join(args, 1));
            case "follow" -> follow(pl, args.length > 1 ? args[1] : null);
            case "invites", "privacy" -> inviteSetting(pl, args.length > 1 ? args[1] : null);
            case "help" -> pl.sendMessage(core.lang().get("party.help"));
            // Only a single unknown word counts as a name; a player named "leave" must be invited
            // with /party invite leave, since the subcommand wins.
            default -> {
                StaffCommand.need(args.length == 1);
                invite(pl, args[0]);
            }
        }
    }

    private List<String> suggest(CommandSource src, String[] args) {
        // For the first word, subcommand matches come first and online player names follow once at
        // least one letter is typed.
        if (args.length <= 1) {
            List<String> out = new ArrayList<>(StaffCommand.startingWith(
                    args.length == 0 ? "" : args[0], SUBS));
            // Typing a name puts them one keystroke from /party <name>.
            if (args.length == 1 && !args[0].isEmpty())
                out.addAll(core.lookup().suggest(src, args[0]));
            return out;
        }
        // Second-word completions need a player, because they depend on that player's party or
        // invites.
        if (!(src instanceof Player pl) || args.length != 2) return List.of();

        String typed = args[1];
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "invite", "add" -> core.lookup().suggest(src, typed);
            // Offers the leader names of invites still waiting for this player at the current
            // time.
            case "accept", "deny", "join", "decline" -> StaffCommand.startingWith(typed,
                    parties.invitesFor(pl.getUniqueId(), System.currentTimeMillis()).stream()
                            .map(Parties.Snapshot::leaderName).toList());
            // Offers the stored names of the player's own party members, leaving out their own
            // name; empty with no party.
            case "kick", "remove", "transfer", "promote", "leader" -> StaffCommand.startingWith(typed,
                    parties.of(pl.getUniqueId())
                            .map(s -> s.members().values().stream()
                                    .filter(n -> !n.equalsIgnoreCase(pl.getUsername())).toList())
                            .orElse(List.of()));
            case "follow" -> StaffCommand.startingWith(typed, List.of("on", "off"));
            case "invites", "privacy" -> StaffCommand.startingWith(typed,
                    List.of("anyone", "friends", "nobody"));
            default -> List.of();
        };
    }

    // ------------------------------------------------------------------
    // Membership
    // ------------------------------------------------------------------

    private void invite(Player pl, String name) {
        // A refused attempt returns before the time is stored, so it does not extend the wait:
        // attempts at 0 and 1000 ms give one refusal, and one at 1600 ms goes through.
        long now = System.currentTimeMillis();
        Long last = lastInvite.get(pl.getUniqueId());
        if (last != null && now - last < 1500) {
            pl.sendMessage(core.lang().get("party.slow-down")); return;
        }
        lastInvite.put(pl.getUniqueId(), now);

        Optional<Player> found = core.proxy().getPlayer(name);
        // Without the staff-see permission a hidden player is treated as offline.
        if (found.isEmpty() || (core.isHidden(found.get())
                && !pl.hasPermission("shottycore.staffmode.see"))) {
            // The same message for both cases, so a vanished player cannot be
            // told apart from one who is not there.
            pl.sendMessage(core.lang().get("party.not-online", p("player", name))); return;
        }
        Player target = found.get();

        // Inviting yourself is refused before any setting or party lookup.
        if (target.equals(pl)) { pl.sendMessage(core.lang().get("party.self")); return; }

        // Their invite setting is checked before membership, so the membership
        // answer is only given to someone they take invites from.
        if (!allowsInvite(target, pl)) {
            pl.sendMessage(core.lang().get("party.not-taking", p("player", target.getUsername())));
            return;
        }

        // Catches the sender already being in the target's party; parties.invite also reports
        // MEMBER for its own checks.
        if (parties.of(target.getUniqueId()).map(s -> s.has(pl.getUniqueId())).orElse(false)) {
            pl.sendMessage(core.lang().get("party.member-already", p("player", target.getUsername())));
            return;
        }

        // Parties decides from the sender's role, the target's membership, existing invites and
        // the size cap, and records the invite with its expiry.
        Parties.Outcome<Parties.Invite> done = parties.invite(pl.getUniqueId(), pl.getUsername(),
                target.getUniqueId(), target.getUsername(), now, inviteMillis(), max());
        switch (done.result()) {
            case NOT_LEADER -> pl.sendMessage(core.lang().get("party.leader-only",
                    p("leader", done.party().leaderName())));
            case MEMBER -> pl.sendMessage(core.lang().get("party.member-already",
                    p("player", target.getUsername())));
            case ALREADY -> pl.sendMessage(core.lang().get("party.invited-already",
                    p("player", target.getUsername())));
            // Reports the same clamped cap that was passed to parties.invite.
            case FULL -> pl.sendMessage(core.lang().get("party.full", p("max", max())));
            case SENT -> {
                // Whole seconds of the invite window, for example 60 000 ms gives 60.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(inviteMillis());
                // The whole party hears that the invite went out.
                tellParty(done.party(), core.lang().get("party.invited",
                        p("player", pl.getUsername()), p("target", target.getUsername()),
                        p("seconds", seconds)), null);
                // The count is the party's size before the target joins.
                target.sendMessage(core.lang().get("party.invite",
                        p("player", pl.getUsername()), p("seconds", seconds),
                        p("count", done.party().members().size())));
            }
            // Any other result is dropped without a message.
            default -> {}
        }
    }

    /** Whether the target takes invites from the sender: bypass, then ignores, then their setting. */
    private boolean allowsInvite(Player target, Player from) {
        // The bypass permission skips both ignores and the target's setting.
        if (from.hasPermission("shottycore.msg.bypass")) return true;

        // Ignores are checked before the setting is read.
        boolean ignored = core.modules().get("messaging", MessagingModule.class)
                .map(m -> m.ignores(target.getUniqueId(), from.getUniqueId())).orElse(false);
        if (ignored) return false;

        return switch (invites.getOrDefault(target.getUniqueId(), Invites.ANYONE)) {
            case ANYONE -> true;
            case NOBODY -> false;
            // With no friends module loaded, FRIENDS refuses everyone, just like NOBODY.
            case FRIENDS -> core.modules().get("friends", FriendsModule.class)
                    .map(f -> f.areFriends(target.getUniqueId(), from.getUniqueId())).orElse(false);
        };
    }

    private UUID uuidOf(String name) {
        // Only online players resolve, so an offline name gives null.
        return core.proxy().getPlayer(name).map(Player::getUniqueId).orElse(null);
    }

    private void accept(Player pl, String from) {
        // A null name lets parties.accept choose among all waiting invites.
        UUID fromId = from == null ? null : uuidOf(from);
        // A named leader who is offline is reported as having sent no invite, without asking
        // parties.
        if (from != null && fromId == null) {
            pl.sendMessage(core.lang().get("party.no-invite", p("player", from))); return;
        }
        // The size cap is checked again here, so a party that filled while the invite was waiting
        // refuses the join.
        Parties.Outcome<Parties.Join> o = parties.accept(pl.getUniqueId(), pl.getUsername(),
                fromId, System.currentTimeMillis(), max());
        switch (o.result()) {
            case IN_PARTY -> pl.sendMessage(core.lang().get("party.in-one-already"));
            case NO_INVITE -> pl.sendMessage(from == null
                    ? core.lang().get("party.no-invites")
                    : core.lang().get("party.no-invite", p("player", from)));
            case FULL -> pl.sendMessage(core.lang().get("party.full", p("max", max())));
            case JOINED -> {
                // Everyone but the joiner hears the join; the joiner gets their own message, then
                // syncParty updates every member's backend, the joiner's included.
                tellParty(o.party(), core.lang().get("party.joined",
                        p("player", pl.getUsername())), pl.getUniqueId());
                pl.sendMessage(core.lang().get("party.you-joined",
                        p("leader", o.party().leaderName()), p("count", o.party().members().size())));
                syncParty(o.party());
            }
            default -> {}
        }
    }

    private void deny(Player pl, String from) {
        UUID fromId = from == null ? null : uuidOf(from);
        // An offline named leader short-circuits to empty, mirroring accept, so parties.deny is
        // not called.
        Optional<Parties.Snapshot> s = from != null && fromId == null
                ? Optional.empty()
                : parties.deny(pl.getUniqueId(), fromId, System.currentTimeMillis());
        if (s.isEmpty()) {
            pl.sendMessage(from == null ? core.lang().get("party.no-invites")
                    : core.lang().get("party.no-invite", p("player", from)));
            return;
        }
        pl.sendMessage(core.lang().get("party.you-denied", p("player", s.get().leaderName())));
        core.proxy().getPlayer(s.get().leader()).ifPresent(l -> l.sendMessage(
                core.lang().get("party.denied", p("player", pl.getUsername()))));
        // A lone leader's party ends with its last invite, and their server must forget it too.
        if (parties.of(s.get().leader()).isEmpty()) core.proxy().getPlayer(s.get().leader()).ifPresent(l -> sendParty(l, null));
    }

    /** Every party command starts the same way. Returns the party, or empty after telling them. */
    private Optional<Parties.Snapshot> mine(Player pl) {
        // Tells the player they have no party when empty, so callers can simply return.
        Optional<Parties.Snapshot> s = parties.of(pl.getUniqueId());
        if (s.isEmpty()) pl.sendMessage(core.lang().get("party.none"));
        return s;
    }

    private boolean leading(Player pl, Parties.Snapshot s) {
        // Sends the leader-only message naming the current leader when the check fails.
        if (s.leader().equals(pl.getUniqueId())) return true;
        pl.sendMessage(core.lang().get("party.leader-only", p("leader", s.leaderName())));
        return false;
    }

    private void leave(Player pl) {
        if (mine(pl).isEmpty()) return;
        // remove can still return null after the check above, in which case nothing is announced.
        Parties.Removal r = parties.remove(pl.getUniqueId());
        if (r == null) return;
        pl.sendMessage(core.lang().get("party.you-left"));
        // Cleared for the leaving player before the rest of the party is told.
        sendParty(pl, null);
        afterRemoval(r, "party.left");
    }

    private void kick(Player pl, String name) {
        Optional<Parties.Snapshot> s = mine(pl);
        if (s.isEmpty() || !leading(pl, s.get())) return;

        // Members are matched by the name stored in the party, ignoring case, not by looking up an
        // online player.
        UUID target = s.get().members().entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(name))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (target == null) {
            pl.sendMessage(core.lang().get("party.not-member", p("player", name))); return;
        }
        // The leader cannot kick themselves; leave or disband handle that case.
        if (target.equals(pl.getUniqueId())) {
            pl.sendMessage(core.lang().get("party.kick-self")); return;
        }

        Parties.Removal r = parties.remove(target);
        if (r == null) return;
        // An offline member only disappears from the list; the rest of the party still hears the
        // kick.
        core.proxy().getPlayer(target).ifPresent(t -> {
            t.sendMessage(core.lang().get("party.you-were-kicked", p("player", pl.getUsername())));
            sendParty(t, null);
        });
        afterRemoval(r, "party.kicked");
    }

    /** The one place everything that ends or shrinks a party is announced. */
    private void afterRemoval(Parties.Removal r, String goneKey) {
        // A disbanded party has no members left to tell; the players left behind are told who left
        // and have their backend state cleared.
        if (r.disbanded()) {
            for (UUID id : r.leftBehind())
                core.proxy().getPlayer(id).ifPresent(m -> {
                    m.sendMessage(core.lang().get("party.disbanded-empty", p("player", r.name())));
                    sendParty(m, null);
                });
            return;
        }
        tellParty(r.party(), core.lang().get(goneKey, p("player", r.name())), null);
        // Set when the removed player held the lead, so the party also hears who leads now.
        if (r.newLeader() != null)
            tellParty(r.party(), core.lang().get("party.new-leader",
                    p("player", r.party().leaderName())), null);
        // Remaining members' backends get the shrunken party.
        syncParty(r.party());
    }

    private void transfer(Player pl, String name) {
        Optional<Parties.Snapshot> s = mine(pl);
        if (s.isEmpty() || !leading(pl, s.get())) return;

        UUID target = s.get().members().entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(name))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        // Naming yourself is answered as not a member, since the lead would not change.
        if (target == null || target.equals(pl.getUniqueId())) {
            pl.sendMessage(core.lang().get("party.not-member", p("player", name))); return;
        }
        // An empty result from parties.transfer ends the command without a message.
        parties.transfer(pl.getUniqueId(), target).ifPresent(after -> {
            tellParty(after, core.lang().get("party.new-leader",
                    p("player", after.leaderName())), null);
            syncParty(after);
        });
    }

    private void disband(Player pl) {
        Optional<Parties.Snapshot> s = mine(pl);
        if (s.isEmpty() || !leading(pl, s.get())) return;

        // Every member in the returned snapshot, the leader included, is told and has their
        // backend state cleared.
        parties.disband(pl.getUniqueId()).ifPresent(gone -> {
            for (UUID id : gone.members().keySet())
                core.proxy().getPlayer(id).ifPresent(m -> {
                    m.sendMessage(core.lang().get("party.disbanded", p("player", pl.getUsername())));
                    sendParty(m, null);
                });
        });
    }

    private void list(Player pl) {
        Optional<Parties.Snapshot> s = parties.of(pl.getUniqueId());
        if (s.isEmpty()) {
            // With no party, show the invites that are waiting instead.
            List<Parties.Snapshot> asked = parties.invitesFor(pl.getUniqueId(),
                    System.currentTimeMillis());
            pl.sendMessage(core.lang().get("party.none"));
            for (Parties.Snapshot a : asked)
                pl.sendMessage(core.lang().get("party.invite-waiting",
                        p("player", a.leaderName())));
            return;
        }
        Parties.Snapshot party = s.get();
        pl.sendMessage(core.lang().get("party.list-header", p("leader", party.leaderName()),
                p("count", party.members().size()), p("max", max())));

        // Staff who may see hidden players see everyone's real status.
        boolean seeHidden = pl.hasPermission("shottycore.staffmode.see");
        for (var m : party.members().entrySet()) {
            Optional<Player> on = core.proxy().getPlayer(m.getKey());
            // The raw leader tag is placed beside the leader's name; other members get an empty
            // role.
            String role = m.getKey().equals(party.leader()) ? core.lang().raw("party.role-leader") : "";
            // A vanished member reads as away unless the viewer may see hidden
            // players or is that member.
            if (on.isPresent() && !party.away().containsKey(m.getKey())
                    && (seeHidden || !core.isHidden(on.get()) || on.get().equals(pl))) {
                // A dash stands in when the player is between servers.
                String server = on.get().getCurrentServer()
                        .map(c -> c.getServerInfo().getName()).orElse("-");
                pl.sendMessage(core.lang().get("party.list-online",
                        p("player", m.getValue()), p("server", server), p("role", role)));
            } else {
                pl.sendMessage(core.lang().get("party.list-away",
                        p("player", m.getValue()), p("role", role)));
            }
        }
        // Only non-leaders are reminded they are not following, since the leader is never moved.
        if (stay.contains(pl.getUniqueId()) && !party.leader().equals(pl.getUniqueId()))
            pl.sendMessage(core.lang().get("party.list-not-following"));
    }

    // ------------------------------------------------------------------
    // Travel and settings
    // ------------------------------------------------------------------

    private void warp(Player pl) {
        Optional<Parties.Snapshot> s = mine(pl);
        if (s.isEmpty() || !leading(pl, s.get())) return;

        long now = System.currentTimeMillis();
        Long last = lastWarp.get(pl.getUniqueId());
        // A negative setting becomes 0; the default of 10 means a second warp within 10 000 ms is
        // refused.
        int cooldown = Math.max(0, core.config().integer("party.warp-cooldown-seconds", 10));
        if (last != null && now - last < cooldown * 1000L) {
            pl.sendMessage(core.lang().get("party.slow-down")); return;
        }
        // The cooldown starts before the server check, so a warp attempted while between servers
        // still uses it up.
        lastWarp.put(pl.getUniqueId(), now);

        RegisteredServer to = pl.getCurrentServer().map(c -> c.getServer()).orElse(null);
        // A leader who is between servers has nowhere to warp to, so nothing happens.
        if (to == null) return;
        int moved = 0;
        for (UUID id : s.get().members().keySet()) {
            if (id.equals(pl.getUniqueId())) continue;
            Optional<Player> m = core.proxy().getPlayer(id);
            if (m.isEmpty()) continue;
            // Members already on the leader's server are skipped and not counted.
            if (m.get().getCurrentServer().map(c -> c.getServer().equals(to)).orElse(false)) continue;
            move(m.get(), to, "party.warped", pl.getUsername());
            // Counts connection requests sent, not ones that succeed; move reports failures to the
            // member.
            moved++;
        }
        pl.sendMessage(moved == 0 ? core.lang().get("party.warp-nobody")
                : core.lang().get("party.warp-done", p("count", moved),
                p("server", to.getServerInfo().getName())));
    }

    private void follow(Player pl, String value) {
        boolean on;
        // With no argument the setting toggles: someone in the stay set turns following on.
        if (value == null) on = stay.contains(pl.getUniqueId());
        else if (value.equalsIgnoreCase("on")) on = true;
        else if (value.equalsIgnoreCase("off")) on = false;
        else throw new StaffCommand.Usage();

        // Turning following on removes the opt-out; off adds it.
        if (on) stay.remove(pl.getUniqueId());
        else stay.add(pl.getUniqueId());
        pl.sendMessage(core.lang().get(on ? "party.follow-on" : "party.follow-off"));
    }

    private void inviteSetting(Player pl, String value) {
        if (value == null) {
            pl.sendMessage(core.lang().get("party.invites-now", p("setting",
                    invites.getOrDefault(pl.getUniqueId(), Invites.ANYONE).name().toLowerCase(Locale.ROOT))));
            return;
        }
        Invites setting;
        // Any word other than the three settings fails with a usage error, before anything is
        // stored.
        try { setting = Invites.valueOf(value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { throw new StaffCommand.Usage(); }
        // The new setting applies in memory at once; the row is written after.
        invites.put(pl.getUniqueId(), setting);

        // One row per player keyed by uuid, inserted or overwritten with the lower-case setting
        // and the current time.
        core.database().update(
                "INSERT INTO player_settings (uuid, party_invites, updated_at) VALUES (?, ?, ?)\n"
                        + "ON DUPLICATE KEY UPDATE party_invites = VALUES(party_invites), "
                        + "updated_at = VALUES(updated_at)",
                pl.getUniqueId().toString(), setting.name().toLowerCase(Locale.ROOT),
                System.currentTimeMillis());

        pl.sendMessage(core.lang().get("party.invites-set",
                p("setting", setting.name().toLowerCase(Locale.ROOT))));
    }

    // ---------- party chat ----------

    private static final int MAX_CHAT = 256;

    private void chat(CommandSource src, String text) {
        if (!(src instanceof Player pl)) { src.sendMessage(core.lang().get("players-only")); return; }
        Optional<Parties.Snapshot> s = mine(pl);
        if (s.isEmpty()) return;
        // An empty or whitespace-only message fails the need check.
        StaffCommand.need(!text.isBlank());
        if (text.length() > MAX_CHAT) text = text.substring(0, MAX_CHAT);

        // Muted players cannot use party chat.
        var punish = core.modules().get("punishments", PunishmentsModule.class);
        // Without the punishments module loaded, no one counts as muted.
        Optional<Punishment> mute = punish.flatMap(m -> m.muteOf(pl.getUniqueId()));
        if (mute.isPresent()) {
            pl.sendMessage(core.lang().get("mute.blocked", punish.get().tags(mute.get())));
            return;
        }

        String said = text;
        // The filter gets the message as a /pc command line and as plain text; with no filter
        // module nothing is blocked.
        boolean blocked = core.modules().get("chat-filter", ChatFilterModule.class)
                .map(f -> f.screen(pl, "/pc " + said, said)).orElse(false);
        if (blocked) {
            pl.sendMessage(core.lang().get("filter.blocked")); return;
        }

        Component line = core.lang().get("party.chat", p("player", pl.getUsername()), p("message", said));
        // Every online member, the sender included, gets the line.
        for (UUID id : s.get().members().keySet())
            core.proxy().getPlayer(id).ifPresent(m -> m.sendMessage(line));

        core.modules().get("monitor", MonitorModule.class).ifPresent(m -> m.partyChat(pl, said));

        // Staff with social spy on see party chat of parties they are not in.
        core.modules().get("messaging", MessagingModule.class).ifPresent(msg -> {
            Component spy = core.lang().get("party.spy", p("player", pl.getUsername()),
                    p("leader", s.get().leaderName()), p("message", said));
            // Staff see the spy copy only if they are outside this party, have spying turned on,
            // and hold the social spy permission.
            for (Player staff : core.proxy().getAllPlayers())
                if (!s.get().has(staff.getUniqueId()) && msg.spying(staff.getUniqueId())
                        && staff.hasPermission("shottycore.socialspy"))
                    staff.sendMessage(spy);
        });
    }

    // ------------------------------------------------------------------
    // Reads, for the panel
    // ------------------------------------------------------------------

    private Map<String, Object> view(Parties.Snapshot s) {
        // Insertion order fixes the key order of the panel's output.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", s.id());
        out.put("leader", s.leader().toString());
        out.put("leader_name", s.leaderName());

        List<Map<String, Object>> members = new ArrayList<>();
        for (var m : s.members().entrySet()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("uuid", m.getKey().toString());
            one.put("name", m.getValue());
            one.put("leader", m.getKey().equals(s.leader()));
            // Null for members who are not away.
            Long away = s.away().get(m.getKey());
            one.put("away_since", away);
            Optional<Player> on = core.proxy().getPlayer(m.getKey());
            // A server is given only for members not away and currently on one; otherwise it is
            // null.
            one.put("server", away == null
                    ? on.flatMap(Player::getCurrentServer)
                    .map(c -> c.getServerInfo().getName()).orElse(null)
                    : null);
            // True unless the member has opted out of following.
            one.put("follows", !stay.contains(m.getKey()));
            members.add(one);
        }
        out.put("members", members);
        out.put("max", max());
        return out;
    }

    /** Parties with more than one member or someone away, largest first. */
    public List<Map<String, Object>> parties() {
        // Lone players count only while a member is away. Sizes are negated for largest first, so
        // sizes 3, 5 and 2 come out as 5, 3, 2, and ties are ordered by leader name ignoring case.
        return parties.all().stream()
                .filter(s -> s.members().size() > 1 || !s.away().isEmpty())
                .sorted(Comparator.comparingInt((Parties.Snapshot s) -> -s.members().size())
                        .thenComparing(Parties.Snapshot::leaderName, String.CASE_INSENSITIVE_ORDER))
                .map(this::view).toList();
    }

    public Optional<Map<String, Object>> partyOf(UUID player) {
        // Empty when the player belongs to no party.
        return parties.of(player).map(this::view);
    }

    /** Staff disbanding a party from the panel. */
    public boolean disbandFromPanel(long id, String staff) {
        // Every member is told staff ended the party and has their backend state cleared; the
        // result tells the panel whether a party with that id existed.
        Optional<Parties.Snapshot> gone = parties.disbandById(id);
        gone.ifPresent(s -> {
            for (UUID m : s.members().keySet())
                core.proxy().getPlayer(m).ifPresent(pl -> {
                    pl.sendMessage(core.lang().get("party.disbanded-staff"));
                    sendParty(pl, null);
                });
        });
        return gone.isPresent();
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    private void load(Player pl) {
        String id = pl.getUniqueId().toString();
        // The query runs off the calling thread; the setting is stored only when the result
        // arrives, and until then the player counts as ANYONE.
        core.database().async(c -> Sql.one(c, "SELECT party_invites FROM player_settings WHERE uuid = ?",
                rs -> rs.getString(1), id).orElse(null)).thenAccept(v -> {
            // No row or a null column leaves the default in place.
            if (v == null) return;
            try { invites.put(pl.getUniqueId(), Invites.valueOf(v.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) {}
        });
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        Player pl = event.getPlayer();
        load(pl);

        // Reconnecting inside the grace window puts you back in.
        parties.back(pl.getUniqueId()).ifPresent(s -> {
            tellParty(s, core.lang().get("party.back", p("player", pl.getUsername())), pl.getUniqueId());
            // The reminder is scheduled two seconds after login instead of being sent in the login
            // event.
            core.proxy().getScheduler().buildTask(core, () ->
                    pl.sendMessage(core.lang().get("party.still-in",
                            p("leader", s.leaderName()), p("count", s.members().size()))))
                    .delay(2L, TimeUnit.SECONDS).schedule();
        });
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        Player pl = event.getPlayer();
        UUID id = pl.getUniqueId();
        // Per-session data goes; the invite setting is loaded again on the next login.
        invites.remove(id);
        lastWarp.remove(id);
        lastInvite.remove(id);

        // With no grace time the player leaves at once, exactly as a /party leave would be
        // announced, and their follow opt-out is forgotten.
        if (graceMillis() == 0) {
            Parties.Removal r = parties.remove(id);
            if (r != null) afterRemoval(r, "party.left");
            stay.remove(id);
            return;
        }
        // Otherwise the player is only marked away; the rest of the party hears how many minutes
        // they have, 5 by default.
        parties.away(id, System.currentTimeMillis()).ifPresent(s ->
                tellParty(s, core.lang().get("party.away", p("player", pl.getUsername()),
                        p("minutes", TimeUnit.MILLISECONDS.toMinutes(graceMillis()))), id));
    }

    @Subscribe
    public void onServer(ServerConnectedEvent event) {
        // A first connection has no previous server and never moves anyone.
        if (!follows() || event.getPreviousServer().isEmpty()) return;

        Player leader = event.getPlayer();
        Optional<Parties.Snapshot> s = parties.of(leader.getUniqueId());
        // Only the leader's moves are followed.
        if (s.isEmpty() || !s.get().leader().equals(leader.getUniqueId())) return;

        RegisteredServer from = event.getPreviousServer().get();
        RegisteredServer to = event.getServer();
        // Reconnecting to the same server is not a move.
        if (from.equals(to)) return;

        // Servers in this list are never followed to.
        for (String skip : core.config().stringList("party.no-follow-servers"))
            if (skip.equalsIgnoreCase(to.getServerInfo().getName())) return;

        for (UUID id : s.get().members().keySet()) {
            // The leader and anyone who opted out are skipped.
            if (id.equals(leader.getUniqueId()) || stay.contains(id)) continue;
            core.proxy().getPlayer(id).ifPresent(m -> {
                // Only the ones still on the server the leader left follow.
                if (m.getCurrentServer().map(c -> c.getServer().equals(from)).orElse(false))
                    move(m, to, "party.following", leader.getUsername());
            });
        }
    }

    private void move(Player m, RegisteredServer to, String key, String leader) {
        // The member is told before the connection attempt, whose result arrives later.
        m.sendMessage(core.lang().get(key, p("player", leader), p("server", to.getServerInfo().getName())));
        m.createConnectionRequest(to).connect().thenAccept(result -> {
            // Only a failed connection sends a second message.
            if (!result.isSuccessful())
                m.sendMessage(core.lang().get("party.follow-failed",
                        p("server", to.getServerInfo().getName())));
        });
    }

    /** Invites that ran out and members who have been away too long. */
    private void tick() {
        long now = System.currentTimeMillis();

        // Each invite past its expiry is reported to the leader and the invited player if they are
        // online.
        for (Parties.Expired e : parties.expireInvites(now)) {
            core.proxy().getPlayer(e.leader()).ifPresent(l -> l.sendMessage(
                    core.lang().get("party.invite-expired", p("player", e.invitedName()))));
            // As in deny: a lone leader's party may have ended with this invite.
            if (parties.of(e.leader()).isEmpty()) core.proxy().getPlayer(e.leader()).ifPresent(l -> sendParty(l, null));
            core.proxy().getPlayer(e.invited()).ifPresent(t -> t.sendMessage(
                    core.lang().get("party.invite-expired-you", p("player", e.leaderName()))));
        }

        // Members away longer than the grace time at this moment.
        for (UUID gone : parties.awayTooLong(now, graceMillis())) {
            // Still online: clear the away mark instead of dropping them.
            if (core.proxy().getPlayer(gone).isPresent()) {
                // An online player marked away is only unmarked, not removed.
                parties.back(gone); continue;
            }
            // An offline player is removed, their opt-out forgotten, and the removal announced as
            // a drop.
            Parties.Removal r = parties.remove(gone);
            stay.remove(gone);
            if (r != null) afterRemoval(r, "party.dropped");
        }
    }

    // ------------------------------------------------------------------
    // Messaging
    // ------------------------------------------------------------------

    private void tellParty(Parties.Snapshot s, Component message, UUID except) {
        for (UUID id : s.members().keySet()) {
            // A null except matches no id, so the whole party hears the message.
            if (id.equals(except)) continue;
            core.proxy().getPlayer(id).ifPresent(m -> m.sendMessage(message));
        }
    }

    private void syncParty(Parties.Snapshot s) {
        // Sends the same snapshot to every online member; offline members pick it up through
        // tellServer on their next connection.
        for (UUID id : s.members().keySet())
            core.proxy().getPlayer(id).ifPresent(m -> sendParty(m, s));
    }

    private void tellServer(Player pl) {
        // A player with no party is sent null, which clears their backend state.
        sendParty(pl, parties.of(pl.getUniqueId()).orElse(null));
    }

    private void sendParty(Player pl, Parties.Snapshot s) {
        // Message id 14 carries the party state to the backend server.
        core.chatGuard().send(pl, ChatGuard.PARTY, out -> {
            out.writeUTF(pl.getUniqueId().toString());
            // With no party, an empty leader and zero members are written.
            out.writeUTF(s == null ? "" : s.leader().toString());
            // Copied once, so the count written and the ids that follow come from the same list.
            List<UUID> members = s == null ? List.of() : List.copyOf(s.members().keySet());
            // The count precedes the ids so the reader knows how many strings to read.
            out.writeByte(members.size());
            for (UUID m : members) out.writeUTF(m.toString());
        });
    }
}
