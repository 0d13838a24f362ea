/*
 * Keeps friendships and pending friend requests for the proxy in the database and in a per-player
 * cache, and tells friends when a player joins, switches server or leaves. On login each player's
 * friends and incoming requests are loaded into `circles`, the friend UUID list is pushed to the
 * player's server through the chat guard channel, and delayed greetings follow. The `/friend`
 * subcommands check the cache first, then make their database changes and patch both players'
 * caches so later checks and notices see the change at once. `shown` controls which players' join,
 * switch and quit events reach their friends, and a quit clears that player's cached state.
 */
package tech.quavonex.core.module.friends;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.staffchat.StaffChatModule;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Times;

/** Friendships (either side may send a request, acceptance makes them mutual) and friend-aware join messages. */
public final class FriendsModule extends AbstractModule {

    /** Cached friends and incoming requests of one player, uuid to name. */
    private record Circle(Map<UUID, String> friends, Map<UUID, String> incoming) { }
    /**
     * For friend rows `lastSeen` is the friend's last-seen time (0 when `load` asks for it or when
     * unknown); for request rows it carries `created_at`.
     */
    private record Row(UUID uuid, String name, long lastSeen) { }

    /**
     * Filled by `load`, edited in place by `add`, `befriend`, `answer` and `remove`, and dropped
     * in `onQuit`; a missing entry means the player is offline or the load has not finished.
     */
    private final Map<UUID, Circle> circles = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the player's last `/friend add` that reached the lookup step; used
     * for the 3000 ms throttle and dropped on quit.
     */
    private final Map<UUID, Long> lastRequest = new ConcurrentHashMap<>();
    /** Players whose join/switch/quit shows to friends right now. Joins only count once they're actually here. */
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();
    /**
     * Kept in a field so `onDisable` removes the very instance passed to `onConnect`; two separate
     * `this::tellServer` expressions are not guaranteed to be equal objects.
     */
    private final Consumer<Player> onConnect = this::tellServer;

    public FriendsModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "friends";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public boolean onByDefault() {
        return true;
    }

    @Override
    public void enable() {
        listen(this);
        // An empty default permission string is passed when `friends.permission` is not
        // configured; `friend`, `friends` and `fr` are all labels for the same handler.
        command(StaffCommand.of(core, core.config().string("friends.permission", ""), "friend",
                this::friend, this::suggest), "friend", "friends", "fr");
        // Players already online (e.g. after a reload) still need their cache loaded, without a greeting.
        core.proxy().getAllPlayers().forEach(pl -> {
            load(pl, false);
            // Hidden players are left out of `shown`, so their later switches and quit stay silent
            // until `visibilityChanged` shows them.
            if (!core.isHidden(pl)) shown.add(pl.getUniqueId());
        });
        core.chatGuard().onConnect(onConnect);
    }

    @Override
    protected void onDisable() {
        core.chatGuard().removeConnectHook(onConnect);
        circles.clear();
        shown.clear();
        lastRequest.clear();
    }

    /**
     * Reads only the cache, so this is false while `player` is offline or still loading, even if
     * the database holds the friendship.
     */
    public boolean areFriends(UUID player, UUID other) {
        Circle c = circles.get(player);
        return c != null && c.friends().containsKey(other);
    }

    /** Checked by name, ignoring case. */
    public boolean isFriend(UUID player, String name) {
        Circle c = circles.get(player);
        // A linear scan over cached names, compared ignoring case; a friend whose name row was
        // missing is stored as "?".
        return c != null && c.friends().values().stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    private void tellServer(Player pl) {
        Circle c = circles.get(pl.getUniqueId());
        // A snapshot copy, so friends added or removed by other threads while the message is
        // written cannot shift the indexes used below.
        List<UUID> friends = c == null ? List.of() : List.copyOf(c.friends().keySet());
        // The cap also keeps the count within the range `writeShort` can carry; with 1500 cached
        // friends only the first 1000 of the snapshot are sent.
        int n = Math.min(friends.size(), 1000); // a messy database can't blow up a plugin message
        // Message layout: the player's UUID as two longs, a short count, then each friend's UUID
        // as two longs; a player with no cache sends a count of 0.
        core.chatGuard().send(pl, ChatGuard.FRIENDS, out -> {
            out.writeLong(pl.getUniqueId().getMostSignificantBits());
            out.writeLong(pl.getUniqueId().getLeastSignificantBits());
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                out.writeLong(friends.get(i).getMostSignificantBits());
                out.writeLong(friends.get(i).getLeastSignificantBits());
            }
        });
    }

    // ---- cache ----

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        load(event.getPlayer(), true);
    }

    /** Friends + any requests sent to them while they were away. {@code greet} adds the delayed join messages. */
    private void load(Player pl, boolean greet) {
        // Both queries run inside one `database().async` callback, and the finished circle is
        // stored only in the completion stage.
        String me = pl.getUniqueId().toString();
        core.database().async(c -> {
            Circle circle = new Circle(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
            // The left join keeps friends with no `players` row and names them "?"; the constant 0
            // fills the unused last-seen column.
            for (Row r : Sql.query(c, "SELECT f.friend_uuid, COALESCE(p.name, '?'), 0 "
                            + "FROM friends f LEFT JOIN players p ON p.uuid = f.friend_uuid WHERE f.uuid = ?",
                    FriendsModule::row, me)) {
                circle.friends().put(r.uuid(), r.name());
            }
            // Incoming requests use the sender name stored with the request row, not a lookup in
            // `players`.
            for (Row r : Sql.query(c, "SELECT from_uuid, from_name, created_at FROM friend_requests WHERE to_uuid = ?",
                    FriendsModule::row, me)) {
                circle.incoming().put(r.uuid(), r.name());
            }
            return circle;
        }).thenAccept(circle -> {
            // If the player disconnected before the queries finished, nothing is cached; `onQuit`
            // has already run, so a cached entry would never be removed.
            if (!pl.isActive()) return;
            circles.put(pl.getUniqueId(), circle);
            // Sent only after the circle is stored, because `tellServer` reads the friend list
            // from `circles`.
            tellServer(pl);
            // The greetings come a few seconds after joining.
            if (greet && core.config().bool("friends.show-online-on-join", true)) {
                core.proxy().getScheduler().buildTask(core, () -> greetWithFriends(pl, circle))
                        .delay(3, TimeUnit.SECONDS).schedule();
            }
            // The pending-request count is read when the task runs 5 seconds later, so requests
            // accepted or denied in between are not counted.
            if (greet && !circle.incoming().isEmpty()) {
                core.proxy().getScheduler().buildTask(core, () -> pl.sendMessage(core.lang()
                                .get("friends.join-requests", StaffCommand.p("count", circle.incoming().size()))))
                        .delay(5, TimeUnit.SECONDS).schedule();
            }
        });
    }

    /** Who of their circle is online and visible to them, with the server each one's on. Silent if nobody is. */
    private void greetWithFriends(Player pl, Circle circle) {
        // Checked again because the greeting runs 3 seconds after login, and the player may have
        // left by then.
        if (!pl.isActive()) return;
        List<String> online = new ArrayList<>();
        for (UUID id : circle.friends().keySet()) {
            // Only friends online and visible to this player are listed, for example "Alex
            // (lobby)", or "Alex (-)" while Alex has no current server.
            core.proxy().getPlayer(id).filter(o -> core.canSee(pl, o))
                    .ifPresent(o -> online.add(o.getUsername() + " ("
                            + o.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-") + ")"));
        }
        if (online.isEmpty()) return;
        online.sort(String.CASE_INSENSITIVE_ORDER);
        pl.sendMessage(core.lang().get("friends.join-online", StaffCommand.p("count", online.size()),
                StaffCommand.p("friends", String.join(", ", online))));
    }

    private static Row row(ResultSet rs) throws SQLException {
        // Reads columns by position, so every query given to `row` must select uuid, name and a
        // long in that order.
        return new Row(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getLong(3));
    }

    @Subscribe
    public void onServer(ServerConnectedEvent event) {
        Player pl = event.getPlayer();
        String server = event.getServer().getServerInfo().getName();
        // An empty previous server marks the first connection after login, which counts as the
        // join; later connections are switches.
        if (event.getPreviousServer().isEmpty()) {
            if (core.isHidden(pl)) return; // hidden players join silently
            shown.add(pl.getUniqueId());
            tellFriends(pl, "join", server, "", true);
        } else if (shown.contains(pl.getUniqueId())) {
            // A switch notice goes out only for players already in `shown`, so a player who joined
            // hidden switches silently.
            tellFriends(pl, "switch", server, event.getPreviousServer().get().getServerInfo().getName(), true);
        }
    }

    /** This player's visibility changed - send friends a join or quit notice to match. */
    public void visibilityChanged(UUID id) {
        // Players who are no longer online are ignored.
        Player pl = core.proxy().getPlayer(id).orElse(null);
        if (pl == null) return;
        if (core.isHidden(pl)) {
            // `remove` and `add` return whether `shown` changed, so one quit or join notice goes
            // out per transition, not per call.
            if (shown.remove(id)) tellFriends(pl, "quit", "", "", false);
        } else if (shown.add(id)) {
            // Uses the player's current server, or "-" when there is none, and passes `real` as
            // false so no staff-chat overlap is assumed.
            tellFriends(pl, "join", pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-"), "", false);
        }
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        Player pl = event.getPlayer();
        // A quit notice goes out only if the player was shown; the cache and throttle entries are
        // cleared either way.
        if (shown.remove(pl.getUniqueId())) tellFriends(pl, "quit", "", "", true);
        circles.remove(pl.getUniqueId());
        lastRequest.remove(pl.getUniqueId());
    }

    /** {@code real} is false when the notice comes from a visibility change rather than an actual join/switch/quit. */
    private void tellFriends(Player pl, String what, String server, String previous, boolean real) {
        // Each event kind can be switched off through `friends.notify.join`, `.switch` or `.quit`.
        if (!core.config().bool("friends.notify." + what, true)) return;
        // When this event also goes out as a staff-chat notification, staff friends don't get it twice.
        String staffPerm = core.config().string("staff-chat.notifications.permission", "shottycore.staffchat");
        // True only for a real event by a staff member when staff-chat notifications for this
        // event are on and the staff-chat module is present; staff recipients are then skipped
        // below.
        boolean staffLine = real && pl.hasPermission(staffPerm)
                && core.config().bool("staff-chat.notifications." + what, true)
                && core.modules().get("staff-chat", StaffChatModule.class).isPresent();
        Component line = null;
        // Recipients are online players whose own cache lists `pl` as a friend, so a friend whose
        // load has not finished gets nothing.
        for (Player other : core.proxy().getAllPlayers()) {
            Circle c = circles.get(other.getUniqueId());
            if (c == null || !c.friends().containsKey(pl.getUniqueId()) || other.equals(pl)) continue;
            if (staffLine && other.hasPermission(staffPerm)) continue; // the staff-chat line already covers them
            // Built on first use and sent as the same component to each recipient; nothing is
            // built when nobody qualifies.
            if (line == null) line = core.lang().get("friends." + what, StaffCommand.p("player", pl.getUsername()),
                    StaffCommand.p("server", server), StaffCommand.p("previous", previous));
            other.sendMessage(line);
        }
    }

    // ---- command ----

    private void friend(CommandSource src, String label, String[] args) {
        if (!(src instanceof Player pl)) {
            src.sendMessage(core.lang().get("players-only"));
            return;
        }
        // With no arguments the command lists friends; the subcommand is matched in lower case
        // with the root locale.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> list(pl);
            case "requests" -> requests(pl);
            case "add", "accept", "deny", "remove" -> {
                // The four name-taking subcommands need exactly one name after the subcommand.
                StaffCommand.need(args.length == 2);
                switch (sub) {
                    case "add" -> add(pl, args[1]);
                    case "accept" -> answer(pl, args[1], true);
                    case "deny" -> answer(pl, args[1], false);
                    default -> remove(pl, args[1]);
                }
            }
            default -> throw new StaffCommand.Usage();
        }
    }

    private List<String> suggest(CommandSource src, String[] args) {
        // The first argument completes to subcommand names; an empty argument array completes from
        // "".
        if (args.length <= 1) {
            return StaffCommand.startingWith(args.length == 0 ? "" : args[0],
                    List.of("add", "accept", "deny", "remove", "list", "requests"));
        }
        Circle c = src instanceof Player pl ? circles.get(pl.getUniqueId()) : null;
        // Name suggestions come from the cache: incoming senders for accept or deny, friends for
        // remove, and the general player lookup for add.
        if (args.length == 2 && c != null) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "accept", "deny" -> StaffCommand.startingWith(args[1], c.incoming().values());
                case "remove" -> StaffCommand.startingWith(args[1], c.friends().values());
                case "add" -> core.lookup().suggest(src, args[1]);
                default -> List.of();
            };
        }
        return List.of();
    }

    private Circle circle(Player pl) {
        // Gives a command used before `load` finished an empty cache to work with; the circle
        // stored later by `load` replaces this entry.
        return circles.computeIfAbsent(pl.getUniqueId(), k -> new Circle(new ConcurrentHashMap<>(), new ConcurrentHashMap<>()));
    }

    private static Optional<UUID> byName(Map<UUID, String> names, String name) {
        // Returns the first match ignoring case; if two cached entries share a name, which one
        // wins depends on map order.
        return names.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).map(Map.Entry::getKey).findFirst();
    }

    /** A request to someone who's already asked us becomes a friendship on the spot. */
    private void add(Player pl, String name) {
        // The cached checks come first and cost no database work; the throttle applies only to
        // requests that get past them.
        Circle mine = circle(pl);
        if (pl.getUsername().equalsIgnoreCase(name)) {
            pl.sendMessage(core.lang().get("friends.self"));
            return;
        }
        if (byName(mine.friends(), name).isPresent()) {
            pl.sendMessage(core.lang().get("friends.already", StaffCommand.p("player", name)));
            return;
        }
        if (byName(mine.incoming(), name).isPresent()) {
            answer(pl, name, true);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastRequest.get(pl.getUniqueId());
        if (last != null && now - last < 3000) {
            pl.sendMessage(core.lang().get("friends.slow-down"));
            return;
        }
        // Recorded before the lookup, so a request for an unknown name still counts toward the
        // throttle.
        lastRequest.put(pl.getUniqueId(), now);
        int maxFriends = core.config().integer("friends.max-friends", 200);
        int maxPending = core.config().integer("friends.max-pending", 20);
        String me = pl.getUniqueId().toString();

        // A failure in the lookup or in the database callback ends up in `exceptionally`, which
        // logs it and sends the generic error message.
        core.lookup().find(name).thenCompose(found -> {
            if (found.isEmpty()) {
                pl.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", name)));
                return CompletableFuture.completedFuture(null);
            }
            Target t = found.get();
            String them = t.uuid().toString();
            // The database checks run in this order and stop at the first hit: already friends,
            // reverse request (which accepts it), friend limit, duplicate request, pending limit,
            // target ignores sender.
            return core.database().<String>async(c -> {
                // Repeats the cached checks against the database, since the cache can be stale or
                // still loading.
                if (Sql.count(c, "SELECT COUNT(*) FROM friends WHERE uuid = ? AND friend_uuid = ?", me, them) > 0) {
                    return "friends.already";
                }
                if (Sql.count(c, "SELECT COUNT(*) FROM friend_requests WHERE from_uuid = ? AND to_uuid = ?", them, me) > 0) {
                    return befriend(c, t.uuid(), t.name(), pl); // the other side asked first - this accepts
                }
                if (Sql.count(c, "SELECT COUNT(*) FROM friends WHERE uuid = ?", me) >= maxFriends) return "friends.full";
                if (Sql.count(c, "SELECT COUNT(*) FROM friend_requests WHERE from_uuid = ? AND to_uuid = ?", me, them) > 0) {
                    return "friends.asked-already";
                }
                if (Sql.count(c, "SELECT COUNT(*) FROM friend_requests WHERE from_uuid = ?", me) >= maxPending) {
                    return "friends.too-many-pending";
                }
                if (Sql.count(c, "SELECT COUNT(*) FROM ignores WHERE uuid = ? AND ignored_uuid = ?", them, me) > 0) {
                    // An ignored sender gets the normal "sent" reply, but no row is written and
                    // the target is not told.
                    return "friends.sent"; // looks identical to a real send, by design
                }
                Sql.update(c, "INSERT IGNORE INTO friend_requests (from_uuid, to_uuid, from_name, to_name, created_at) "
                        + "VALUES (?,?,?,?,?)", me, them, pl.getUsername(), t.name(), now);
                // An online target gets the request in their cached `incoming` at once, so accept
                // and deny work without a reload.
                core.proxy().getPlayer(t.uuid()).ifPresent(o -> {
                    Circle theirs = circles.get(o.getUniqueId());
                    if (theirs != null) theirs.incoming().put(pl.getUniqueId(), pl.getUsername());
                    o.sendMessage(core.lang().get("friends.request", StaffCommand.p("player", pl.getUsername())));
                });
                return "friends.sent";
            }).thenAccept(key -> pl.sendMessage(core.lang().get(key, StaffCommand.p("player", t.name()))));
        }).exceptionally(e -> {
            core.logger().error("/friend add failed", e);
            pl.sendMessage(core.lang().get("error"));
            return null;
        });
    }

    /** Turns a request into a friendship unless the accepter is full, drops both pending rows, and updates both sides. */
    private String befriend(Connection c, UUID asker, String askerName, Player accepter) throws SQLException {
        String a = asker.toString();
        String b = accepter.getUniqueId().toString();
        long now = System.currentTimeMillis();
        // Only the accepter's friend count is checked against `friends.max-friends`; on "full",
        // the pending request row and cache entry stay in place.
        if (Sql.count(c, "SELECT COUNT(*) FROM friends WHERE uuid = ?", b)
                >= core.config().integer("friends.max-friends", 200)) {
            return "friends.full";
        }
        // Requests in both directions are dropped, so a crossed pair of requests leaves no stale
        // row behind.
        Sql.update(c, "DELETE FROM friend_requests WHERE (from_uuid = ? AND to_uuid = ?) OR (from_uuid = ? AND to_uuid = ?)",
                a, b, b, a);
        // Writes the friendship as two directed rows; `INSERT IGNORE` leaves rows that already
        // exist as they are.
        Sql.update(c, "INSERT IGNORE INTO friends (uuid, friend_uuid, since) VALUES (?,?,?), (?,?,?)",
                a, b, now, b, a, now);
        // `circle` creates the accepter's cache if it is missing, but the asker's cache is patched
        // only if it is already loaded.
        Circle mine = circle(accepter);
        mine.incoming().remove(asker);
        mine.friends().put(asker, askerName);
        // Both servers receive the new friend lists straight away.
        tellServer(accepter);
        core.proxy().getPlayer(asker).ifPresent(o -> {
            Circle theirs = circles.get(o.getUniqueId());
            if (theirs != null) theirs.friends().put(accepter.getUniqueId(), accepter.getUsername());
            tellServer(o);
            o.sendMessage(core.lang().get("friends.now", StaffCommand.p("player", accepter.getUsername())));
        });
        // The key is returned so the caller can send the accepter the matching message.
        return "friends.now";
    }

    private void answer(Player pl, String name, boolean yes) {
        Circle mine = circle(pl);
        Optional<UUID> from = byName(mine.incoming(), name);
        if (from.isEmpty()) {
            pl.sendMessage(core.lang().get("friends.no-request", StaffCommand.p("player", name)));
            return;
        }
        // Holds the sender's name as stored with the request, used in the reply whatever spelling
        // was typed.
        String shown = mine.incoming().get(from.get());
        core.database().async(c -> {
            // The accept path also gets back "friends.full" when the accepter has reached the
            // limit.
            if (yes) return befriend(c, from.get(), shown, pl);
            Sql.update(c, "DELETE FROM friend_requests WHERE from_uuid = ? AND to_uuid = ?",
                    from.get().toString(), pl.getUniqueId().toString());
            // On deny, only the request from that sender to this player is removed, and the cache
            // entry is dropped after the database delete.
            mine.incoming().remove(from.get());
            return "friends.denied";
        }).thenAccept(key -> pl.sendMessage(core.lang().get(key, StaffCommand.p("player", shown))))
          .exceptionally(e -> {
              core.logger().error("/friend " + (yes ? "accept" : "deny") + " failed", e);
              pl.sendMessage(core.lang().get("error"));
              return null;
          });
    }

    private void remove(Player pl, String name) {
        // Both caches and server lists change before the delete runs, so friend checks stop
        // matching at once.
        Circle mine = circle(pl);
        Optional<UUID> other = byName(mine.friends(), name);
        if (other.isEmpty()) {
            pl.sendMessage(core.lang().get("friends.not-friends", StaffCommand.p("player", name)));
            return;
        }
        String shown = mine.friends().remove(other.get());
        String a = pl.getUniqueId().toString();
        String b = other.get().toString();
        // Update both caches right away, before the database delete finishes.
        Circle theirs = circles.get(other.get());
        if (theirs != null) theirs.friends().remove(pl.getUniqueId());
        tellServer(pl);
        core.proxy().getPlayer(other.get()).ifPresent(this::tellServer);
        // Both directed rows are deleted; the confirmation goes out only once the delete
        // completes.
        core.database().update("DELETE FROM friends WHERE (uuid = ? AND friend_uuid = ?) OR (uuid = ? AND friend_uuid = ?)",
                a, b, b, a).thenAccept(n -> pl.sendMessage(core.lang().get("friends.removed", StaffCommand.p("player", shown))));
    }

    // ---- listings ----

    private void list(Player pl) {
        // Reads the database, not the cache, because the listing needs each friend's last-seen
        // time.
        core.database().query("SELECT f.friend_uuid, COALESCE(p.name, '?'), COALESCE(p.last_seen, 0) "
                        + "FROM friends f LEFT JOIN players p ON p.uuid = f.friend_uuid WHERE f.uuid = ?",
                FriendsModule::row, pl.getUniqueId().toString()).thenAccept(rows -> {
            if (rows.isEmpty()) {
                pl.sendMessage(core.lang().get("friends.list-empty"));
                return;
            }
            List<Component> online = new ArrayList<>();
            List<Component> offline = new ArrayList<>();
            // Names are sorted ignoring case before the online and offline groups are split, so
            // each group stays in alphabetical order.
            rows.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
            for (Row r : rows) {
                // A friend who is online but not visible to the viewer is listed as offline with
                // their stored name and last-seen time.
                Player o = core.proxy().getPlayer(r.uuid()).filter(x -> core.canSee(pl, x)).orElse(null);
                if (o != null) {
                    online.add(core.lang().get("friends.list-online", StaffCommand.p("player", o.getUsername()),
                            StaffCommand.p("server", o.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-"))));
                } else {
                    offline.add(core.lang().get("friends.list-offline", StaffCommand.p("player", r.name()),
                            StaffCommand.p("ago", r.lastSeen() > 0 ? Times.ago(r.lastSeen()) : "-")));
                }
            }
            // The header shows the online count out of the total number of friend rows; online
            // lines come first, then offline.
            pl.sendMessage(core.lang().get("friends.list-header", StaffCommand.p("online", online.size()),
                    StaffCommand.p("count", rows.size())));
            online.forEach(pl::sendMessage);
            offline.forEach(pl::sendMessage);
        });
    }

    private void requests(Player pl) {
        // Incoming requests come from the cache captured here, and outgoing ones from the database
        // query below.
        Circle mine = circle(pl);
        core.database().query("SELECT to_uuid, to_name, created_at FROM friend_requests WHERE from_uuid = ?",
                FriendsModule::row, pl.getUniqueId().toString()).thenAccept(sent -> {
            // The "none" message appears only when both incoming and outgoing lists are empty.
            if (mine.incoming().isEmpty() && sent.isEmpty()) {
                pl.sendMessage(core.lang().get("friends.requests-none"));
                return;
            }
            mine.incoming().values().stream().sorted(String.CASE_INSENSITIVE_ORDER).forEach(n ->
                    pl.sendMessage(core.lang().get("friends.request", StaffCommand.p("player", n))));
            if (!sent.isEmpty()) {
                // Outgoing requests are shown as one line of target names, sorted ignoring case.
                pl.sendMessage(core.lang().get("friends.requests-sent", StaffCommand.p("players",
                        String.join(", ", sent.stream().map(Row::name).sorted(String.CASE_INSENSITIVE_ORDER).toList()))));
            }
        });
    }
}
