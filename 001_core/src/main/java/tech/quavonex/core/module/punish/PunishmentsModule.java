/*
 * Enforces bans, mutes, kicks and warnings on a Velocity proxy, keeping every record in a
 * punishments table and acting on it at login, chat and command time. punish checks exemption,
 * retires any live ban or mute of the same type, inserts the new row, then applies its instant
 * effect, announces, audits and publishes it. revoke and revokeActive flip a row inactive and then
 * undo the cached state. The mutes map is shared by the login listener, the seeding in enable,
 * apply, afterRevoke, the quit listener and the 20-second expire sweep, and it holds only online
 * players.
 */
package tech.quavonex.core.module.punish;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.sql.Connection;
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
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsHook;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.PlayerLookup;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Durations;
import tech.quavonex.core.util.Times;

/**
 * The punishment engine.
 *
 * <h2>Consistency model</h2>
 * Punishments live in the database. The chat and command paths read the
 * {@link #mutes} cache of online muted players, and a lazy check at the moment of an
 * action is the source of truth - a mute that just expired stops working the instant
 * the chat event fires, not when the cache is next swept.
 *
 * <h2>Matching</h2>
 * "In force" means {@code active} and not expired, matched on UUID or - for IP bans -
 * on the address. The login event consults the database rather than a cache: a ban
 * issued a second ago, on the next server over, must still stop someone here.
 *
 * <h2>Two bans, one player</h2>
 * Issuing a ban or mute while one is active does not stack. The old one is closed out as
 * {@code Replaced by a newer punishment} and the new one recorded.
 */
public final class PunishmentsModule extends AbstractModule {

    /**
     * Permission that decides which staff receive silent and staff-scoped announcements through
     * notifyStaff.
     */
    private static final String NOTIFY = "shottycore.notify";

    /** What a command wants punished. */
    public record Request(
            Punishment.Type type,
            Target target,
            Long durationMillis,      // null = permanent; ignored for KICK
            String reason,            // null or blank = the configured default
            boolean silent,
            boolean ip) {}

    /** Why nothing happened, or what was recorded. */
    public record Outcome(boolean ok, String key, Punishment punishment) {
        /**
         * A failure carries only a language key for the caller to show; punishment stays null, so
         * callers must check ok before reading it.
         */
        static Outcome fail(String key) { return new Outcome(false, key, null); }
    }

    /** Online players who are muted => their mute. Filled at login and on enable. */
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();

    public PunishmentsModule(QuavonexCore core) { super(core); }

    @Override public String id() { return "punishments"; }
    @Override public boolean needsDatabase() { return true; }

    @Override
    public void enable() {
        listen(this);
        task(core.proxy().getScheduler().buildTask(core, this::expire)
                .repeat(20, TimeUnit.SECONDS).schedule());
        new PunishCommands(core, this).register();
        // Seed the mute cache for anyone already online.
        for (Player pl : core.proxy().getAllPlayers()) {
            // Each online player gets the newest in-force mute cached once its query completes,
            // and not before; a ban found here is ignored because the player is already connected.
            inForce(pl.getUniqueId().toString(), PlayerLookup.ipOf(pl))
                    .thenAccept(list -> list.stream()
                            .filter(x -> x.type() == Punishment.Type.MUTE).findFirst()
                            .ifPresent(m -> mutes.put(pl.getUniqueId(), m)));
        }
    }

    /**
     * Only the cache is cleared; rows stay in the database, and the next enable reseeds the cache
     * from them.
     */
    @Override protected void onDisable() { mutes.clear(); }

    /** Registers one of the punish commands with this module. */
    void add(Command command, String name, String... aliases) {
        // Lets PunishCommands register through the module's own command helper.
        command(command, name, aliases);
    }

    // -- queries --------------------------------------------------------------------

    /** Active, unexpired bans and mutes matching this UUID or its IP. */
    public CompletableFuture<List<Punishment>> inForce(String uuid, String ip) {
        // Parameters are bound in order: the current time for IN_FORCE's expiry test, the UUID,
        // then the IP, with a null IP bound as an empty string so the parameter is never null.
        // Kicks and warnings are excluded, and rows come back newest first, so findFirst in
        // callers picks the latest ban or mute.
        return core.database().query(
                "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid, staff_name, server, created_at, expires_at, active, silent, removed_by_name, removed_at, removed_reason FROM punishments"
                        + " WHERE " + IN_FORCE
                        + " AND type IN ('BAN', 'MUTE') AND (target_uuid = ? OR (ip_based AND target_ip = ?))"
                        + " ORDER BY created_at DESC",
                Punishment.MAPPER, System.currentTimeMillis(), uuid, ip == null ? "" : ip);
    }

    public CompletableFuture<Optional<Punishment>> get(long id) {
        // Fetches by primary key whatever the active or expiry state, so lifted and expired
        // punishments are returned too.
        return core.database().one(
                "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid, staff_name, server, created_at, expires_at, active, silent, removed_by_name, removed_at, removed_reason FROM punishments WHERE id = ?",
                Punishment.MAPPER, id);
    }

    /** The cached mute, if the player is online and muted. */
    public Optional<Punishment> muteOf(UUID player) {
        Punishment m = mutes.get(player);
        if (m == null) return Optional.empty();
        // Lazy check: an entry whose mute has lapsed is dropped here, so chat is allowed the
        // instant the mute ends even if expire has not run yet.
        if (!m.inForce()) { mutes.remove(player); return Optional.empty(); }
        return Optional.of(m);
    }

    // -- issuing --------------------------------------------------------------------

    /**
     * Apply a punishment: record it, audit it, announce it, and act - disconnecting
     * the player for kicks/bans, caching mutes, running warn actions.
     */
    public CompletableFuture<Outcome> punish(Actor staff, Request req) {
        Target t = req.target();
        Optional<Player> online = core.proxy().getPlayer(t.uuid());
        // A kick needs a connected player to disconnect; the other types can be recorded against
        // offline targets.
        if (req.type() == Punishment.Type.KICK && online.isEmpty()) {
            return CompletableFuture.completedFuture(Outcome.fail("punish.not-online"));
        }
        // An IP punishment needs a last known address to match later logins and online players
        // against.
        if (req.ip() && (t.lastIp() == null || t.lastIp().isBlank())) {
            return CompletableFuture.completedFuture(Outcome.fail("punish.no-ip"));
        }
        // Exemption is checked before anything is written, so an exempt target leaves no row,
        // audit entry or announcement.
        return exempt(staff, t, online).thenCompose(isExempt -> {
            if (isExempt) return CompletableFuture.completedFuture(Outcome.fail("punish.exempt"));
            long now = System.currentTimeMillis();
            // Example: a 3600000 ms temp ban issued at time T stores T + 3600000; kicks and
            // requests without a duration store null.
            Long expires = req.type() == Punishment.Type.KICK || req.durationMillis() == null
                    ? null : now + req.durationMillis();
            // Reasons longer than 512 characters keep only their first 512; a null or blank reason
            // falls back to punishments.default-reason.
            String reason = req.reason() == null || req.reason().isBlank()
                    ? core.config().string("punishments.default-reason", "No reason given")
                    : req.reason().length() > 512 ? req.reason().substring(0, 512) : req.reason();
            // The backend server name is recorded only when the target is online and connected to
            // one; otherwise it is null.
            String server = online.flatMap(Player::getCurrentServer)
                    .map(s -> s.getServerInfo().getName()).orElse(null);
            // A warning to an offline player waits for their next login; everything else counts as delivered.
            boolean notified = req.type() != Punishment.Type.WARN || online.isPresent();
            // The retire, insert and read-back all run on one connection inside a single async
            // database call, so the Punishment returned carries the stored row, including its
            // generated id.
            return core.database().async(c -> {
                // One live ban/mute per player - a new one retires the old.
                if (req.type() == Punishment.Type.BAN || req.type() == Punishment.Type.MUTE) {
                    // Matches on target_uuid only, so an earlier IP ban recorded against a
                    // different account stays active.
                    Sql.update(c,
                            "UPDATE punishments SET active = FALSE, removed_by_uuid = ?,"
                            + " removed_by_name = ?, removed_at = ?,"
                            + " removed_reason = 'Replaced by a newer punishment'"
                            + " WHERE target_uuid = ? AND type = ? AND active",
                            staff.uuidString(), staff.name(), now, t.uuid(), req.type());
                }
                // Kicks are stored with active false, so they never count as in force and cannot
                // be revoked.
                long id = Sql.insert(c, """
                        INSERT INTO punishments (type, target_uuid, target_name, target_ip, ip_based, reason,
                                                 staff_uuid, staff_name, server, created_at, expires_at,
                                                 active, silent, notified)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                        req.type(), t.uuid(), t.name(), t.lastIp(), req.ip(), reason,
                        staff.uuidString(), staff.name(), server, now, expires,
                        req.type() != Punishment.Type.KICK, req.silent(), notified);
                // orElseThrow fails the future if the new row cannot be read back, and then none
                // of the effects below run.
                return Sql.one(c,
                        "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid, staff_name, server, created_at, expires_at, active, silent, removed_by_name, removed_at, removed_reason FROM punishments WHERE id = ?",
                        Punishment.MAPPER, id).orElseThrow();
            }).thenApply(pun -> {
                // Effects follow the stored row in a fixed order: disconnect or cache, then
                // broadcast, audit, bus event, and finally the warning ladder.
                apply(pun, online);
                announce(pun, false, staff.name());
                core.audit().record(staff, "punish." + pun.type().name().toLowerCase(Locale.ROOT),
                        t.name(), "#" + pun.id() + " " + describeLength(pun) + ": " + reason
                                + (req.ip() ? " (IP)" : "") + (req.silent() ? " (silent)" : ""));
                core.bus().publish("punishment.new",
                        "id", pun.id(), "type", pun.type().name(),
                        "target", t.name(), "staff", staff.name(), "reason", reason);
                if (pun.type() == Punishment.Type.WARN) warnActions(t);
                // The outcome key is built from the type; a ban, for example, yields
                // punish.done-ban.
                return new Outcome(true, "punish.done-" + pun.type().name().toLowerCase(Locale.ROOT), pun);
            });
        });
    }

    private CompletableFuture<Boolean> exempt(Actor staff, Target t, Optional<Player> online) {
        // Console and system-sourced actions skip the exemption check entirely.
        if (staff.isConsole() || staff.source() == AuditLog.Source.SYSTEM) {
            return CompletableFuture.completedFuture(false);
        }
        String perm = "shottycore.exempt";
        // Online targets are checked through their proxy permission; offline targets need
        // LuckPerms, and without it no offline player counts as exempt.
        if (online.isPresent()) {
            return CompletableFuture.completedFuture(online.get().hasPermission(perm));
        }
        if (!core.hasLuckPerms()) return CompletableFuture.completedFuture(false);
        return LuckPermsHook.hasPermission(t.uuid(), perm);
    }

    /** The instant effect of one punishment. */
    private void apply(Punishment pun, Optional<Player> online) {
        switch (pun.type()) {
            case BAN -> {
                // Direct match kicks, and so does anyone behind the banned IP.
                online.ifPresent(pl -> pl.disconnect(screen("ban.screen", pun)));
                // For an IP ban, targetIp is non-null on rows issued through punish, which refuses
                // IP requests with no last known address; every online player at that address is
                // disconnected.
                if (pun.ipBased()) core.proxy().getAllPlayers().forEach(other -> {
                    if (pun.targetIp().equals(PlayerLookup.ipOf(other))) {
                        other.disconnect(screen("ban.screen", pun));
                    }
                });
            }
            case KICK -> online.ifPresent(pl -> pl.disconnect(screen("kick.screen", pun)));
            case MUTE -> {
                online.ifPresent(pl -> {
                    // Only the named target is told; players caught by an IP mute are cached
                    // without a message.
                    mutes.put(pl.getUniqueId(), pun);
                    pl.sendMessage(core.lang().get("mute.told", tags(pun)));
                });
                if (pun.ipBased()) core.proxy().getAllPlayers().forEach(other -> {
                    if (pun.targetIp().equals(PlayerLookup.ipOf(other))) {
                        mutes.put(other.getUniqueId(), pun);
                    }
                });
            }
            // Warnings to offline players are delivered by onPostLogin, because their row was
            // stored with notified false.
            case WARN -> online.ifPresent(pl -> pl.sendMessage(core.lang().get("warn.told", tags(pun))));
            default -> { }
        }
    }

    /** Run the ladder rung for this warning count, if one is configured. */
    private void warnActions(Target t) {
        // Counts the target's active, unexpired warnings, including the one just inserted, and the
        // count picks the config key; three warnings, for example, read
        // punishments.warn-actions.3.
        core.database().async(c -> Sql.count(c,
                "SELECT COUNT(*) FROM punishments WHERE target_uuid = ? AND type = 'WARN'"
                        + " AND active AND (expires_at IS NULL OR expires_at > ?)",
                t.uuid(), System.currentTimeMillis()))
                .thenAccept(count -> {
                    String command = core.config().string("punishments.warn-actions." + count, "");
                    if (command.isBlank()) return;
                    // Every <player> is replaced with the target's name and one leading slash is
                    // stripped, so a configured "/kick <player>" runs from the console as kick
                    // followed by the name.
                    String line = command.replace("<player>", t.name()).replaceFirst("^/", "");
                    core.logger().info("{} reached {} warnings - running: {}", t.name(), count, line);
                    core.proxy().getCommandManager().executeAsync(core.proxy().getConsoleCommandSource(), line);
                });
    }

    // -- revoking -------------------------------------------------------------------

    /** Lift one punishment by id. */
    public CompletableFuture<Outcome> revoke(Actor staff, long id, String reason) {
        // lift does its work inside the async database call; afterRevoke then updates the cache
        // and announces, but only when lift succeeded.
        return core.database().async(c -> lift(c, staff, id, reason)).thenApply(o -> afterRevoke(staff, o));
    }

    /** Lift the newest active punishment of this type on a player, if there is one. */
    public CompletableFuture<Outcome> revokeActive(Actor staff, UUID target,
                                                   Punishment.Type type, String reason) {
        return core.database().async(c -> {
            // Picks the newest active, unexpired row of the given type; when there is none the key
            // is, for example, undo.none-mute.
            Optional<Long> id = Sql.one(c,
                    "SELECT id FROM punishments WHERE target_uuid = ? AND type = ? AND active"
                            + " AND (expires_at IS NULL OR expires_at > ?) ORDER BY created_at DESC LIMIT 1",
                    rs -> rs.getLong(1), target, type, System.currentTimeMillis());
            return id.isEmpty()
                    ? Outcome.fail("undo.none-" + type.name().toLowerCase(Locale.ROOT))
                    : lift(c, staff, id.get(), reason);
        }).thenApply(o -> afterRevoke(staff, o));
    }

    private Outcome lift(Connection c, Actor staff, long id, String reason) throws SQLException {
        Optional<Punishment> found = Sql.one(c,
                "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid, staff_name, server, created_at, expires_at, active, silent, removed_by_name, removed_at, removed_reason FROM punishments WHERE id = ?",
                Punishment.MAPPER, id);
        // Kicks are reported as not found because they are never active and there is nothing to
        // lift.
        if (found.isEmpty() || found.get().type() == Punishment.Type.KICK) {
            return Outcome.fail("undo.not-found");
        }
        // Uses the in-memory inForce check, so a row that is past its expiry but still flagged
        // active, not yet swept, is refused as not active.
        if (!found.get().inForce()) return Outcome.fail("undo.not-active");
        // A blank or null reason is stored as null.
        Sql.update(c, "UPDATE punishments SET active = FALSE, removed_by_uuid = ?,"
                        + " removed_by_name = ?, removed_at = ?, removed_reason = ? WHERE id = ?",
                staff.uuidString(), staff.name(), System.currentTimeMillis(),
                reason == null || reason.isBlank() ? null : reason, id);
        // The Punishment returned is the row as read before the update, so its active flag still
        // shows the old state.
        return new Outcome(true, "undo.done-" + found.get().type().name().toLowerCase(Locale.ROOT),
                found.get());
    }

    private Outcome afterRevoke(Actor staff, Outcome o) {
        if (!o.ok()) return o;
        Punishment pun = o.punishment();
        if (pun.type() == Punishment.Type.MUTE) {
            // Entries are removed by punishment id rather than by the target's UUID, so every
            // player caught by an IP mute is unmuted at once.
            mutes.entrySet().removeIf(e -> e.getValue().id() == pun.id());
            // Only the account the row was issued against is told the mute was lifted.
            core.proxy().getPlayer(UUID.fromString(pun.targetUuid()))
                    .ifPresent(pl -> pl.sendMessage(core.lang().get("mute.lifted")));
        }
        // Revocations are announced even for silent punishments, because announce ignores the
        // silent flag when lifted is true.
        announce(pun, true, staff.name());
        core.audit().record(staff, "undo." + pun.type().name().toLowerCase(Locale.ROOT),
                pun.targetName(), "#" + pun.id());
        core.bus().publish("punishment.revoke",
                "id", pun.id(), "type", pun.type().name(),
                "target", pun.targetName(), "staff", staff.name());
        return o;
    }

    // -- messaging ------------------------------------------------------------------

    public String describeLength(Punishment pun) {
        // Kicks have no length; other types report permanent, or the span between creation and
        // expiry, so a row created at T that expires at T + 86400000 formats 86400000 ms.
        if (pun.type() == Punishment.Type.KICK) return "kick";
        return pun.permanent() ? "permanent" : Durations.format(pun.expiresAt() - pun.createdAt());
    }

    /** The standard placeholder set, for any punishment screen or message. */
    public TagResolver[] tags(Punishment pun) {
        // Every screen and message gets the same placeholder set, so any language entry can use
        // these names. remaining is clamped to at least 1000 ms, so a punishment in its last
        // second, or just past expiry, never shows zero or a negative time.
        return new TagResolver[]{
                StaffCommand.p("id", pun.id()),
                StaffCommand.p("player", pun.targetName()),
                StaffCommand.p("staff", pun.staffName()),
                StaffCommand.p("reason", pun.reason()),
                StaffCommand.p("length", describeLength(pun)),
                StaffCommand.p("expires", pun.permanent() ? "never" : Times.date(pun.expiresAt())),
                StaffCommand.p("remaining", pun.permanent() ? "permanent"
                        : Durations.format(Math.max(1000, pun.expiresAt() - System.currentTimeMillis()))),
                StaffCommand.p("date", Times.date(pun.createdAt())),
                StaffCommand.p("appeal", appealUrl()),
        };
    }

    /** Where the "appeal here" line on a ban screen points. Blank config falls back to
        the web panel's own appeal page. */
    private String appealUrl() {
        // A configured punishments.appeal-url wins once whitespace is stripped. Otherwise the
        // panel URL has its trailing slashes removed before /appeal is appended, so a configured
        // trailing slash never produces a double slash.
        String url = core.config().string("punishments.appeal-url", "").strip();
        return url.isEmpty()
                ? core.config().string("web-panel.public-url", "https://staff.example.com").replaceAll("/+$", "") + "/appeal"
                : url;
    }

    private Component screen(String key, Punishment pun) {
        return core.lang().get(key, tags(pun));
    }

    private void announce(Punishment pun, boolean lifted, String actor) {
        String type = pun.type().name().toLowerCase(Locale.ROOT);
        // Scope comes from config for each type: undo announcements default to staff, warnings to
        // staff and everything else to public. Any value other than public or staff sends nothing.
        String scope = lifted
                ? core.config().string("punishments.announce.undo", "staff")
                : core.config().string("punishments.announce." + type,
                        pun.type() == Punishment.Type.WARN ? "staff" : "public");
        // Example keys: a timed ban uses announce.ban-temp, a permanent ban announce.ban and a
        // lifted mute announce.unmute; kicks and warnings never get a -temp variant.
        String key = lifted ? "announce.un" + type
                : "announce." + type + (pun.permanent() || pun.type() == Punishment.Type.KICK
                || pun.type() == Punishment.Type.WARN ? "" : "-temp");
        // The tag array is copied into a mutable list so the actor placeholder can be added
        // without changing what tags() returns.
        List<TagResolver> tags = new ArrayList<>(List.of(tags(pun)));
        tags.add(StaffCommand.p("actor", actor));
        Component line = core.lang().get(key, tags.toArray(TagResolver[]::new));
        // A silent issue goes only to staff, with a prefix, whatever the configured scope.
        if (pun.silent() && !lifted) {
            core.notifyStaff(NOTIFY, core.lang().get("announce.silent-tag").append(line));
        } else if (scope.equalsIgnoreCase("public")) {
            core.proxy().getAllPlayers().forEach(pl -> pl.sendMessage(line));
            core.proxy().getConsoleCommandSource().sendMessage(line);
        } else if (scope.equalsIgnoreCase("staff")) {
            core.notifyStaff(NOTIFY, line);
        }
    }

    // -- sanctions at the time of the act -------------------------------------------

    /** Refuse the join on a ban - by UUID or by IP. */
    @Subscribe(priority = 100)
    public EventTask onLogin(LoginEvent event) {
        // A join that another listener has already refused is left alone and costs no query.
        if (!event.getResult().isAllowed()) return null;
        Player pl = event.getPlayer();
        // Hold the login until the check completes.
        return EventTask.resumeWhenComplete(
                inForce(pl.getUniqueId().toString(), PlayerLookup.ipOf(pl)).handle((list, err) -> {
                    if (err != null) {
                        // Fail open: on a database error the player is let in.
                        core.logger().error("Could not check punishments for {} - letting them in",
                                pl.getUsername(), err);
                        return null;
                    }
                    // Rows arrive newest first, so the most recent ban decides the screen shown.
                    Optional<Punishment> ban = list.stream()
                            .filter(x -> x.type() == Punishment.Type.BAN).findFirst();
                    if (ban.isPresent()) {
                        event.setResult(ResultedEvent.ComponentResult.denied(screen("ban.screen", ban.get())));
                        // <player> is who tried to join: under an IP ban, maybe an alt rather than the banned account.
                        List<TagResolver> tags = new ArrayList<>(List.of(tags(ban.get())));
                        tags.add(StaffCommand.p("player", pl.getUsername()));
                        core.notifyStaff("shottycore.notify.banned-join",
                                core.lang().get("ban.join-attempt", tags.toArray(TagResolver[]::new)));
                        return null;
                    }
                    // With no ban, any mute is cached now, so chat checks after joining need no
                    // database call.
                    list.stream().filter(x -> x.type() == Punishment.Type.MUTE).findFirst()
                            .ifPresent(m -> mutes.put(pl.getUniqueId(), m));
                    return null;
                }));
    }

    /** Deliver warnings issued while the player was away. */
    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player pl = event.getPlayer();
        // Selecting and marking happen in one async call on the same connection, so pending
        // warnings are handed to this login and then marked delivered.
        core.database().async(c -> {
            List<Punishment> unseen = Sql.query(c,
                    "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid, staff_name, server, created_at, expires_at, active, silent, removed_by_name, removed_at, removed_reason FROM punishments WHERE target_uuid = ? AND type = 'WARN' AND NOT notified ORDER BY created_at",
                    Punishment.MAPPER, pl.getUniqueId());
            if (!unseen.isEmpty()) {
                // Marks every warning for the player, not only the rows selected; the update is
                // skipped when nothing was pending.
                Sql.update(c, "UPDATE punishments SET notified = TRUE WHERE target_uuid = ? AND type = 'WARN'",
                        pl.getUniqueId());
            }
            return unseen;
        }).thenAccept(unseen -> {
            if (unseen.isEmpty()) return;
            core.proxy().getScheduler()
                    .buildTask(core, () -> unseen.forEach(w -> pl.sendMessage(core.lang().get("warn.told", tags(w)))))
                    .delay(3, TimeUnit.SECONDS).schedule();
        });
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        // Keeps the cache limited to online players; a returning player is cached again by
        // onLogin.
        mutes.remove(event.getPlayer().getUniqueId());
    }

    /** Swallow chat from a muted player. */
    @Subscribe(priority = 50)
    public EventTask onChat(PlayerChatEvent event) {
        // Acts only on chat that is still allowed. muteOf applies the lazy expiry check, and
        // blocking is handed to chatGuard, whose task is returned as the event's task.
        if (!event.getResult().isAllowed()) return null;
        Optional<Punishment> mute = muteOf(event.getPlayer().getUniqueId());
        if (mute.isEmpty()) return null;
        event.getPlayer().sendMessage(core.lang().get("mute.blocked", tags(mute.get())));
        return core.chatGuard().block(event);
    }

    /** Swallow configured commands from a muted player. */
    @Subscribe(priority = 50)
    public void onCommand(CommandExecuteEvent event) {
        // Non-player sources such as the console are never filtered.
        if (!(event.getCommandSource() instanceof Player pl) || !event.getResult().isAllowed()) return;
        Optional<Punishment> mute = muteOf(pl.getUniqueId());
        if (mute.isEmpty()) return;
        // Only the root word is compared, lowercased and with any namespace prefix removed, so
        // "minecraft:MSG a hi" becomes msg and is checked against punishments.muted-commands
        // without regard to case.
        String root = event.getCommand().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (root.contains(":")) root = root.substring(root.indexOf(':') + 1);
        for (String blocked : core.config().stringList("punishments.muted-commands")) {
            if (root.equals(blocked.toLowerCase(Locale.ROOT))) {
                event.setResult(CommandExecuteEvent.CommandResult.denied());
                pl.sendMessage(core.lang().get("mute.blocked", tags(mute.get())));
                return;
            }
        }
    }

    private void expire() {
        long now = System.currentTimeMillis();
        // Closes out expired rows of every type in the database, then sweeps the cache using the
        // in-memory check.
        core.database().update(
                "UPDATE punishments SET active = FALSE WHERE active AND expires_at IS NOT NULL AND expires_at <= ?", now);
        mutes.entrySet().removeIf(e -> {
            if (e.getValue().inForce()) return false;
            // Players whose cached mute has lapsed are told here. muteOf drops an expired entry
            // without a message, so a player who chats right at expiry never gets this notice.
            core.proxy().getPlayer(e.getKey()).ifPresent(pl -> pl.sendMessage(core.lang().get("mute.expired")));
            return true;
        });
    }

    /**
     * Shared SQL fragment with one placeholder for the current time; any query using it must bind
     * now ahead of its other parameters.
     */
    private static final String IN_FORCE =
            "active AND (expires_at IS NULL OR expires_at > ?)";

}
