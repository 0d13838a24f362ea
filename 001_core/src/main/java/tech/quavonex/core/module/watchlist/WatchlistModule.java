/*
 * Lets staff mark players for observation and sends alerts when those players join, change server,
 * quit, chat or are reported. Watched UUIDs and their notes live in a concurrent in-memory map.
 * reload fills it from the watchlist table at enable, and add and remove keep it in step, changing
 * the map only after their database write completes. The event handlers and the message-bus
 * listener consult only that map, while the watch, unwatch and watchlist commands go through
 * player lookup and the database. Each change is also audited and published on the bus as
 * watchlist.update.
 */
package tech.quavonex.core.module.watchlist;

import com.google.gson.JsonObject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.util.Times;

/**
 * Staff watchlist: flag a player and see — live — when they join, switch
 * servers, quit, or chat (chat alerts are opt-in), plus when they're reported.
 * Watched UUIDs are held in memory, so the hot paths (chat, connect) never
 * touch the database.
 */
public final class WatchlistModule extends AbstractModule {

    /**
     * Permission that decides which staff receive every alert raised here.
     */
    private static final String ALERTS = "shottycore.watchlist.alerts";

    /**
     * One row of the list command's output; createdAt is a millisecond timestamp that is passed to
     * Times.ago.
     */
    public record Entry(String uuid, String name, String note, String addedBy, long createdAt) {
    }

    /**
     * Maps a watched UUID to its note, with an empty string for no note, so a get that returns
     * null means not watched.
     */
    private final Map<UUID, String> watched = new ConcurrentHashMap<>();
    /**
     * Held in a field so the same listener object subscribed in enable is the one unsubscribed in
     * onDisable; two separately evaluated method references need not be equal.
     */
    private final BiConsumer<String, JsonObject> busListener = this::onBus;

    public WatchlistModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "watchlist";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        reload();
        listen(this);

        core.bus().subscribe(busListener);

        command(StaffCommand.of(core, "shottycore.watchlist", "watch", this::watch), "watch");
        command(StaffCommand.of(core, "shottycore.watchlist", "unwatch", this::unwatch), "unwatch");
        command(StaffCommand.of(core, "shottycore.watchlist", "watchlist", this::list, (s, a) -> List.of()), "watchlist");
    }

    @Override
    protected void onDisable() {
        core.bus().unsubscribe(busListener);
    }

    private void reload() {
        core.database()
                .query("SELECT uuid, COALESCE(note, '') FROM watchlist",
                        rs -> Map.entry(UUID.fromString(rs.getString(1)), rs.getString(2)))
                .thenAccept(rows -> {
                    // Clearing before refilling makes the map match the table exactly, dropping
                    // any entries that are no longer stored.
                    watched.clear();
                    rows.forEach(e -> watched.put(e.getKey(), e.getValue()));
                });
    }

    public boolean isWatched(UUID uuid) {
        return watched.containsKey(uuid);
    }

    public CompletableFuture<Void> add(Actor staff, UUID uuid, String name, String note) {
        // A null or blank note is stored as NULL, and a note over 512 characters keeps only its
        // first 512; a 600-character note becomes 512.
        String n = note == null || note.isBlank() ? null : (note.length() > 512 ? note.substring(0, 512) : note);
        // Re-watching an existing player updates only the name and note; the original adder and
        // creation time are kept.
        return core.database()
                .update("""
                        INSERT INTO watchlist (uuid, name, note, added_by_uuid, added_by_name, created_at)
                        VALUES (?, ?, ?, ?, ?, ?)
                        ON DUPLICATE KEY UPDATE name = VALUES(name), note = VALUES(note)""",
                        uuid, name, n, staff.uuidString(), staff.name(), System.currentTimeMillis())
                .thenAccept(x -> {
                    // Runs only after the write completes normally, so a failed insert leaves the
                    // map, the audit log and the bus untouched.
                    watched.put(uuid, n == null ? "" : n);
                    core.audit().record(staff, "watchlist.add", name, n);

                    core.bus().publish("watchlist.update", "name", name, "watched", true);
                });
    }

    public CompletableFuture<Boolean> remove(Actor staff, UUID uuid, String name) {
        return core.database().update("DELETE FROM watchlist WHERE uuid = ?", uuid).thenApply(rows -> {
            // The map entry is dropped even when no row was deleted, which keeps memory in line
            // with the table.
            watched.remove(uuid);
            // Audit and bus events fire only when a row was actually deleted; the returned flag
            // picks the removed or not-watched reply.
            if (rows > 0) {
                core.audit().record(staff, "watchlist.remove", name, null);

                core.bus().publish("watchlist.update", "name", name, "watched", false);
            }
            return rows > 0;
        });
    }

    private void watch(CommandSource src, String label, String[] args) {
        // The first argument names the player, and everything after it becomes the note.
        StaffCommand.need(args.length >= 1);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            // An empty joined note is stored by add as no note and shown as a dash in the reply.
            String note = StaffCommand.join(args, 1);
            add(Actor.of(src), found.get().uuid(), found.get().name(), note)
                    .thenRun(() -> src.sendMessage(core.lang().get("watchlist.added",
                            StaffCommand.p("player", found.get().name()), StaffCommand.p("note", note.isEmpty() ? "-" : note))));
        });
    }

    private void unwatch(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
                return;
            }
            remove(Actor.of(src), found.get().uuid(), found.get().name())
                    .thenAccept(ok -> src.sendMessage(core.lang().get(
                            ok ? "watchlist.removed" : "watchlist.not-watched", StaffCommand.p("player", found.get().name()))));
        });
    }

    private void list(CommandSource src, String label, String[] args) {
        // Shows at most the 50 most recently added entries, read from the database rather than
        // from the in-memory map.
        core.database()
                .query("SELECT uuid, name, COALESCE(note, ''), added_by_name, created_at FROM watchlist ORDER BY created_at DESC LIMIT 50",
                        rs -> new Entry(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5)))
                .thenAccept(rows -> {
                    if (rows.isEmpty()) {
                        src.sendMessage(core.lang().get("watchlist.empty"));
                        return;
                    }
                    src.sendMessage(core.lang().get("watchlist.header", StaffCommand.p("count", rows.size())));
                    for (Entry e : rows) {
                        // A player counts as online only if connected to the proxy and currently
                        // on a backend server; otherwise the offline line is used with an empty
                        // server.
                        String server = core.proxy().getPlayer(UUID.fromString(e.uuid()))
                                .flatMap(Player::getCurrentServer)
                                .map(s -> s.getServerInfo().getName()).orElse(null);
                        src.sendMessage(core.lang().get(
                                server == null ? "watchlist.line-offline" : "watchlist.line-online",
                                StaffCommand.p("player", e.name()), StaffCommand.p("note", e.note().isEmpty() ? "-" : e.note()),
                                StaffCommand.p("staff", e.addedBy()), StaffCommand.p("ago", Times.ago(e.createdAt())),
                                StaffCommand.p("server", server == null ? "" : server)));
                    }
                });
    }

    private void alert(String key, Player pl, String server, String extra) {
        // The note comes from the in-memory map; an empty note is shown as a dash.
        String note = watched.getOrDefault(pl.getUniqueId(), "");
        core.notifyStaff(ALERTS, core.lang().get(key,
                StaffCommand.p("player", pl.getUsername()), StaffCommand.p("server", server),
                StaffCommand.p("note", note.isEmpty() ? "-" : note), StaffCommand.p("message", extra)));
    }

    @Subscribe
    public void onConnected(ServerConnectedEvent event) {
        Player pl = event.getPlayer();
        if (!watched.containsKey(pl.getUniqueId())) {
            return;
        }
        String server = event.getServer().getServerInfo().getName();

        // No previous server means this is the first backend after login, so it is reported as a
        // join; otherwise it is reported as a switch.
        alert(event.getPreviousServer().isEmpty() ? "watchlist.alert-join" : "watchlist.alert-switch", pl, server, "");
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        Player pl = event.getPlayer();
        if (event.getLoginStatus() != DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN) {
            return; // connect-then-bounce never established a session
        }
        if (watched.containsKey(pl.getUniqueId())) {
            alert("watchlist.alert-quit", pl, "", "");
        }
    }

    /**
     * The low priority places this handler late among chat listeners, so their decisions are
     * already reflected in the result it checks.
     */
    @Subscribe(priority = -90)
    public void onChat(PlayerChatEvent event) {
        Player pl = event.getPlayer();
        // The chat toggle is read on every message and defaults to off, so changing the setting
        // takes effect without reloading the watch map.
        if (!watched.containsKey(pl.getUniqueId()) || !core.config().bool("watchlist.alert-on-chat", false)) {
            return;
        }
        if (!event.getResult().isAllowed()) {
            return; // chat was denied by an earlier listener
        }
        alert("watchlist.alert-chat", pl,
                pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("?"), event.getMessage());
    }

    private void onBus(String type, JsonObject data) {
        // Only report.new events that carry a targetUuid are handled; every other bus type,
        // including this module's own watchlist.update, is ignored.
        if (type.equals("report.new") && data.has("targetUuid")) {
            UUID target = UUID.fromString(data.get("targetUuid").getAsString());
            String note = watched.get(target);
            // A null note means the reported player is not on the watchlist.
            if (note == null) {
                return;
            }
            core.notifyStaff(ALERTS, core.lang().get("watchlist.alert-reported",
                    StaffCommand.p("player", data.get("target").getAsString()),
                    StaffCommand.p("reason", data.get("reason").getAsString()),
                    StaffCommand.p("note", note.isEmpty() ? "-" : note)));
        }
    }
}
