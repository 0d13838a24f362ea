/*
 * Registers the web panel's JSON routes on the Http router, installs the guard that vets every
 * non-public request, and answers each route either by querying the database or by calling a game
 * module and waiting for its result. Guarded handlers depend on guard having set r.session, which
 * actor, can and need then read. Reads go through db and the Sql helpers and come back as ordered
 * maps of rows, often wrapped by page for pagination. Module calls return futures that are awaited
 * for up to 10 seconds, and a refused outcome becomes an Http.ApiError with a status code and a
 * localised message. Open routes for the companion and for public appeals have no session and are
 * limited per IP through http.allow instead. register must run before accountApi or maps is read;
 * until then both fields are null.
 */
package tech.quavonex.core.web;

import com.velocitypowered.api.proxy.Player;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.chatguard.CompanionLink;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.anticheat.AnticheatModule;
import tech.quavonex.core.module.filter.ChatFilterModule;
import tech.quavonex.core.module.maintenance.MaintenanceModule;
import tech.quavonex.core.module.party.PartyModule;
import tech.quavonex.core.module.playerdata.PlayerDataModule;
import tech.quavonex.core.module.punish.PunishCommands;
import tech.quavonex.core.module.punish.Punishment;
import tech.quavonex.core.module.punish.PunishmentsModule;
import tech.quavonex.core.module.reports.ReportsModule;
import tech.quavonex.core.module.switches.SwitchesModule;
import tech.quavonex.core.module.tasks.TasksModule;
import tech.quavonex.core.module.tickets.TicketsModule;
import tech.quavonex.core.module.watchlist.WatchlistModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.reason.Reasons;
import tech.quavonex.core.util.Durations;

/**
 * The {@code /api} routes of the web panel.
 *
 * <p>{@link #guard} admits a request only when it carries a live session, holds
 * {@code shottycore.panel} <em>right now</em> (a rank change takes effect without
 * waiting for the session to end), and holds the permission its route declared.
 * Public routes skip both.
 */
final class Api {

    /**
     * Name of the session cookie; guard reads it and logout clears it, so the two must use this
     * same constant.
     */
    private static final String COOKIE = "sc_session";
    /**
     * Rows per page for every paged list; page() also uses it to work out the page count, and
     * callers use it as the LIMIT with an OFFSET of (page - 1) * PAGE.
     */
    private static final int PAGE = 25;

    /** Permissions reported to the page, so it can grey out what a session may not do. */
    private static final List<String> KNOWN_PERMISSIONS = List.of(
            "shottycore.report.manage", "shottycore.history", "shottycore.ban", "shottycore.ban.perm",
            "shottycore.ban.ip", "shottycore.mute", "shottycore.mute.perm", "shottycore.kick",
            "shottycore.warn", "shottycore.undo", "shottycore.punish.custom", "shottycore.profile",
            "shottycore.sessions", "shottycore.sessions.ip", "shottycore.alts", "shottycore.notes",
            "shottycore.ticket.manage", "shottycore.chatlog", "shottycore.watchlist", "shottycore.appeals",
            "shottycore.audit", "shottycore.reasons", "shottycore.chatfilter", "shottycore.admin",
            "shottycore.maintenance", "shottycore.permissions", "shottycore.stats", "shottycore.monitor",
            "shottycore.monitor.manage",
            "shottycore.map", "shottycore.staff.manage", "shottycore.accounts",
            "shottycore.notify.email", "shottycore.features", "shottycore.news", "shottycore.rules",
            "shottycore.applications", "shottycore.applications.form", "shottycore.store",
            "shottycore.party.manage", "shottycore.vote");

    /**
     * Shared entry point for config, database, modules, proxy, audit log and message bus; almost
     * every handler reaches the network through it.
     */
    private final QuavonexCore core;
    private final Http http;
    private final Sessions sessions;
    private final Sse sse;
    private final Accounts accounts;
    private final Mailer mailer;
    /**
     * Assigned in register; stays null until register has run.
     */
    private AccountApi accountApi;
    /**
     * Assigned in register; me checks it for null before reading it.
     */
    private MapPassage maps;
    /**
     * Base query for a player row; players appends its own WHERE, ORDER BY and LIMIT, so it must
     * stay free of a trailing clause.
     */
    private static final String PLAYER_ROW =
            "SELECT uuid, name, last_seen, last_server, first_seen, playtime_ms FROM players";

    /**
     * Only stores its collaborators; no route is live until register is called.
     */
    Api(QuavonexCore core, Http http, Sessions sessions, Sse sse, Accounts accounts, Mailer mailer) {
        this.core = core;
        this.http = http;
        this.sessions = sessions;
        this.sse = sse;
        this.accounts = accounts;
        this.mailer = mailer;
    }

    /**
     * Null until register has created it.
     */
    AccountApi accountApi() { return accountApi; }

    /**
     * The guard goes in first, then the sub-APIs add their own routes to the same router;
     * AccountApi receives this::me so it can answer with the same view as GET /api/me.
     */
    void register() {
        http.guard(this::guard);
        new PermsApi(core, http, sessions).register();
        new StatsApi(core, http).register();
        new MonitorApi(core, http, sessions).register();
        new TeamApi(core, http, sessions, accounts).register();
        accountApi = new AccountApi(core, http, sessions, accounts, mailer, this::me);
        accountApi.register();
        // Read and write of the per-server switches share one permission; both answer with the
        // full switches view.
        http.route("GET", "/api/switches", "shottycore.features", r -> switches());
        http.route("POST", "/api/switches", "shottycore.features", this::setSwitch);
        maps = new MapPassage(core);
        // With no servers configured for the map passage, no check thread is started.
        if (!maps.servers().isEmpty()) {
            // Checked off the boot path; each server's result is logged.
            MapPassage checking = maps;
            // The check runs on a virtual thread so registration does not wait for the servers to
            // answer; the local variable pins the instance created just above.
            Thread.ofVirtual().name("shottycore-map-check").start(() ->
                    checking.check().forEach((name, result) ->
                            core.logger().info("Map of {}: {}", name, result)));
        }
        // Proxies /map to the map servers for sessions holding the map permission.
        http.passage("/map", "shottycore.map", maps::serve);
        // Returns only the server names, taken from the keys of the passage's server map.
        http.route("GET", "/api/maps", "shottycore.map",
                r -> Map.of("servers", List.copyOf(maps.servers().keySet())));
        // Companion routes are open: they are not behind a panel session.
        http.open("POST", "/api/companion/sync", this::companionSync);
        // Like sync, enrolment is reachable without a session; companionEnrol meters it per IP.
        http.open("POST", "/api/companion/enrol", this::companionEnrol);
        // Public appeals: no session, guarded instead by proof the appellant
        // possesses the ban itself (id + the name it was issued to).
        http.open("POST", "/api/public/appeal/lookup", this::appealLookup);
        http.open("POST", "/api/public/appeal", this::appealSubmit);
        // A null permission names no route-specific grant: the request still needs a live session
        // and panel access from guard.
        http.route("POST", "/api/logout", null, this::logout);
        http.route("GET", "/api/me", null, this::me);
        http.route("GET", "/api/events", null, this::events);
        http.route("GET", "/api/dashboard", null, this::dashboard);
        http.route("GET", "/api/reports", "shottycore.report.manage", this::reports);
        // Claim and close wait up to 10 seconds for the reports module; a refused result turns
        // into a 409 through result().
        http.route("POST", "/api/reports/{id}/claim", "shottycore.report.manage",
                r -> result(module("reports", ReportsModule.class).claim(actor(r), r.longParam("id")).get(10, TimeUnit.SECONDS)));
        http.route("POST", "/api/reports/{id}/close", "shottycore.report.manage",
                r -> result(module("reports", ReportsModule.class).close(actor(r), r.longParam("id"), r.text("outcome"))
                        .get(10, TimeUnit.SECONDS)));
        http.route("GET", "/api/punishments", "shottycore.history", this::punishments);
        // No route permission here because punish checks the type-specific grants itself through
        // need.
        http.route("POST", "/api/punishments", null, this::punish);
        http.route("POST", "/api/punishments/{id}/revoke", "shottycore.undo", this::revoke);
        http.route("GET", "/api/players", "shottycore.profile", this::players);
        http.route("GET", "/api/players/{uuid}", "shottycore.profile", this::player);

        // Every party at once.
        http.route("GET", "/api/parties", "shottycore.profile",
                r -> Map.of("parties", module("party", PartyModule.class).parties()));
        // Force-close a party; this needs its own permission, not shottycore.profile.
        http.route("POST", "/api/parties/{id}/disband", "shottycore.party.manage", this::disbandParty);

        http.route("POST", "/api/players/{uuid}/notes", "shottycore.notes", this::addNote);
        http.route("POST", "/api/players/{uuid}/watch", "shottycore.watchlist", this::watch);
        http.route("DELETE", "/api/players/{uuid}/watch", "shottycore.watchlist", this::unwatch);
        http.route("GET", "/api/tickets", "shottycore.ticket.manage", this::tickets);
        http.route("GET", "/api/tickets/{id}", "shottycore.ticket.manage", this::ticket);
        http.route("POST", "/api/tickets/{id}/reply", "shottycore.ticket.manage",
                r -> ticketResult(module("tickets", TicketsModule.class)
                        .reply(actor(r), r.longParam("id"), r.required("message", 2000), true).get(10, TimeUnit.SECONDS)));
        http.route("POST", "/api/tickets/{id}/claim", "shottycore.ticket.manage",
                r -> ticketResult(module("tickets", TicketsModule.class).claim(actor(r), r.longParam("id"))
                        .get(10, TimeUnit.SECONDS)));
        http.route("POST", "/api/tickets/{id}/close", "shottycore.ticket.manage",
                r -> ticketResult(module("tickets", TicketsModule.class).close(actor(r), r.longParam("id"), true)
                        .get(10, TimeUnit.SECONDS)));
        http.route("GET", "/api/chatlog", "shottycore.chatlog", this::chatlog);
        http.route("GET", "/api/watchlist", "shottycore.watchlist", r -> db(c -> Sql.query(c,
                "SELECT uuid, name, note, added_by_name, created_at FROM watchlist ORDER BY created_at DESC", this::online)));
        http.route("GET", "/api/appeals", "shottycore.appeals", this::appeals);
        http.route("POST", "/api/appeals/{id}/decide", "shottycore.appeals", this::decideAppeal);
        http.route("GET", "/api/audit", "shottycore.audit", this::audit);
        // Any signed-in session may read the reason list; only adding and removing needs the
        // reasons permission.
        http.route("GET", "/api/reasons", null, r -> core.reasons().all());
        http.route("POST", "/api/reasons", "shottycore.reasons", this::addReason);
        http.route("DELETE", "/api/reasons/{kind}/{name}", "shottycore.reasons", this::removeReason);
        http.route("GET", "/api/filter", "shottycore.chatfilter", r -> db(c -> Sql.query(c,
                "SELECT id, pattern, is_regex, action, created_by, created_at FROM chat_filter ORDER BY id", Api::row)));
        http.route("POST", "/api/filter", "shottycore.chatfilter", this::addFilter);
        // The module answers false when no rule has that id, which becomes a 404.
        http.route("DELETE", "/api/filter/{id}", "shottycore.chatfilter", r -> {
            if (!module("chat-filter", ChatFilterModule.class).remove(actor(r), r.longParam("id"))
                    .get(10, TimeUnit.SECONDS)) {
                throw new Http.ApiError(404, "No such rule");
            }
            return null;
        });
        http.route("GET", "/api/system", "shottycore.admin", this::system);
        // Toggles maintenance for the whole network; the response body is empty.
        http.route("POST", "/api/maintenance", "shottycore.maintenance", r -> {
            module("maintenance", MaintenanceModule.class).set(actor(r), r.flag("enabled"));
            return null;
        });
        http.route("POST", "/api/maintenance/allow", "shottycore.maintenance", r -> {
            module("maintenance", MaintenanceModule.class)
                    .allow(actor(r), r.required("name", 16), r.flag("add"));
            return null;
        });
    }

    // ---- access ---------------------------------------------------------------

    private void guard(Http.Request r, Http.Route route) throws SQLException {
        // Public routes leave r.session unset, so their handlers must never call actor, can or
        // need.
        if (route.isPublic()) {
            return;
        }
        // The session must match both the cookie value and the caller's IP.
        Optional<Sessions.Session> s = sessions.find(r.cookie(COOKIE), r.ip);
        if (s.isEmpty()) {
            throw new Http.ApiError(401, "Please sign in");
        }
        // Checked live, so a demoted session finds out on its next request.
        if (!sessions.has(s.get(), "shottycore.panel")) {
            throw new Http.ApiError(403, "Your rank no longer has web panel access");
        }
        // Until the sign-in is fully set up, only the setup routes are reachable.
        if (s.get().full() && accounts.complete(s.get().uuid())
                || AccountApi.partOfSetup(r.path)) {
            if (!sessions.has(s.get(), route.permission())) {
                throw new Http.ApiError(403, "You don't have permission to do that");
            }
            // Set only after every check passes; the guarded handlers read it without a null
            // check.
            r.session = s.get();
            return;
        }
        throw new Http.ApiError(403, "Finish setting up your sign-in first.");
    }

    // ---- helpers shared by the routes -----------------------------------------

    private Actor actor(Http.Request r) {
        // Builds the acting staff member from the session for module calls and audit records.
        return Actor.panel(r.session.uuid(), r.session.name());
    }

    /** Whether the session holds a permission, for handlers that read the flag rather than throw. */
    private boolean can(Http.Request r, String permission) {
        // Asks Sessions live, the same way guard does, so the answer follows the current rank.
        return sessions.has(r.session, permission);
    }

    /** The whole-request gate: refuse up front, with a message, before any work. */
    private void need(Http.Request r, String permission) {
        // Used where one route covers several capabilities, such as punish checking the grant for
        // the chosen type.
        if (!can(r, permission)) {
            throw new Http.ApiError(403, "You don't have permission to do that");
        }
    }

    /**
     * Opens one connection per call and closes it when the work returns or throws. A SQLException
     * is wrapped in a RuntimeException; unchecked exceptions from the work, such as an ApiError,
     * pass through unchanged.
     */
    private <T> T db(Database.SqlWork<T> work) {
        try (Connection c = core.database().connection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A disabled module answers 409 with its id in the message, rather than a 404 or a crash.
     */
    private <T extends tech.quavonex.core.module.Module> T module(String id, Class<T> type) {
        return core.modules().get(id, type).orElseThrow(() ->
                new Http.ApiError(409, "The \"" + id + "\" module is turned off in config.yml"));
    }

    /**
     * Turns the current result row into a map keyed by column label, in select order because of
     * LinkedHashMap; an alias such as "AS punishment_type" becomes the key. JDBC columns count
     * from 1.
     */
    static Map<String, Object> row(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            out.put(meta.getColumnLabel(i), rs.getObject(i));
        }
        return out;
    }

    /** A player row with the server they are on, or null. */
    private Map<String, Object> online(ResultSet rs) throws SQLException {
        // Adds a "server" key to the row, null when the player is offline or not on a server.
        Map<String, Object> out = row(rs);
        out.put("server", serverOf(String.valueOf(out.get("uuid"))));
        return out;
    }

    /**
     * Looks the player up on the proxy and returns the name of their current server.
     */
    private String serverOf(String uuid) {
        try {
            return core.proxy().getPlayer(UUID.fromString(uuid))
                    .flatMap(p -> p.getCurrentServer())
                    .map(s -> s.getServerInfo().getName()).orElse(null);
        } catch (IllegalArgumentException e) {
            // A value that is not a UUID, such as "null" from a missing column, gives null instead
            // of an error.
            return null;
        }
    }

    /** A localised line as plain text, with the network-name prefix taken off. */
    private String plain(String key, Object... kv) {
        // kv holds alternating placeholder names and values, so ("id", "", "staff", who) gives two
        // resolvers; a trailing odd element is ignored.
        TagResolver[] tags = new TagResolver[kv.length / 2];
        for (int i = 0; i + 1 < kv.length; i += 2) {
            tags[i / 2] = StaffCommand.p(String.valueOf(kv[i]), kv[i + 1]);
        }
        // The localised component is flattened to plain text, and the bracketed network name with
        // its following space is removed before surrounding whitespace is stripped.
        return PlainTextComponentSerializer.plainText()
                .serialize(core.lang().get(key, tags))
                .replace("[" + core.networkName() + "] ", "").strip();
    }

    /**
     * A successful report action gives an empty response; a refusal becomes a 409 whose text comes
     * from the module's message key.
     */
    private Object result(ReportsModule.Result res) {
        if (!res.ok()) {
            // The id placeholder is filled with an empty string, and "staff" with the staff member
            // the result names.
            throw new Http.ApiError(409, plain(res.key(), "id", "", "staff", res.who()));
        }
        return null;
    }

    /**
     * Same pattern as result, for ticket actions, with only the id placeholder filled.
     */
    private Object ticketResult(TicketsModule.Result res) {
        if (!res.ok()) {
            throw new Http.ApiError(409, plain(res.key(), "id", ""));
        }
        return null;
    }

    /** A page of rows with enough around them to render pagination. */
    private static Map<String, Object> page(long total, int page, List<?> rows) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("page", page);
        out.put("pages", Math.max(1, (total + PAGE - 1) / PAGE));
        out.put("rows", rows);
        return out;
    }

    /**
     * Copies the filter parameters and appends LIMIT and OFFSET values after them, matching the
     * order of the "?" placeholders in the built queries.
     */
    private static Object[] with(List<Object> params, Object... more) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(Arrays.asList(more));
        return all.toArray();
    }

    // ---- account --------------------------------------------------------------

    private Object logout(Http.Request r) throws SQLException {
        // Ends the session on the server first, then tells the browser to drop the cookie at once
        // with Max-Age=0.
        sessions.end(r.session);
        r.exchange.getResponseHeaders().add("Set-Cookie",
                COOKIE + "=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0");
        return null;
    }

    // ---- per-server switches --------------------------------------------------

    /** The network's switches, if that module is on, otherwise a polite 404. */
    private SwitchesModule switchesModule() {
        return core.modules().get("server-switches", SwitchesModule.class)
                .orElseThrow(() -> new Http.ApiError(404,
                        "The per-server switches are off (module server-switches)"));
    }

    /**
     * Every server the proxy knows, each with its state. The catalogue is sent too,
     * because the list of what can be switched is part of what is being edited.
     */
    private Object switches() {
        // Servers are sorted by name so the page keeps a stable order between calls.
        SwitchesModule sw = switchesModule();
        List<Map<String, Object>> servers = new ArrayList<>();
        core.proxy().getAllServers().stream()
                .sorted(Comparator.comparing(s -> s.getServerInfo().getName()))
                .forEach(s -> {
                    String name = s.getServerInfo().getName();
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("name", name);
                    row.put("players", s.getPlayersConnected().size());
                    // The companion entry is "platform version" when one is connected for that
                    // server, otherwise null.
                    row.put("companion", core.chatGuard().companion(name)
                            .map(c -> c.platform() + " " + c.version()).orElse(null));
                    row.put("linked", core.chatGuard().link().linked(name));
                    // The current switch states of this server, as reported by the module.
                    row.put("features", sw.view(name));
                    servers.add(row);
                });

        List<Map<String, Object>> catalog = new ArrayList<>();
        // The catalogue is static and sent on every call, alongside the per-server states.
        for (SwitchesModule.Item item : SwitchesModule.CATALOG) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("key", item.key());
            c.put("label", item.label());
            c.put("network", item.network());
            c.put("category", item.category());
            catalog.add(c);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("catalog", catalog);
        out.put("servers", servers);
        return out;
    }

    /**
     * The module check comes first, then the inputs, then the existence of the server, so an
     * unknown server fails before any write.
     */
    private Object setSwitch(Http.Request r) throws Exception {
        SwitchesModule sw = switchesModule();
        String server = r.required("server", 64);
        String feature = r.required("feature", 40);
        boolean enabled = r.flag("enabled");

        // Only servers the proxy knows can be switched.
        if (core.proxy().getServer(server).isEmpty()) {
            throw new Http.ApiError(404, "There is no server called " + server);
        }
        try {
            // Waits up to 10 seconds for the write. An IllegalArgumentException from the module
            // means the feature is not in the catalogue and becomes a 400; any other failure is
            // rethrown.
            sw.set(server, feature, enabled, r.session.uuid().toString())
                    .get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IllegalArgumentException) {
                throw new Http.ApiError(400, "That is not something that can be switched");
            }
            throw e;
        }
        // Recorded only after the write succeeded, as switch.on or switch.off with the server and
        // feature.
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                enabled ? "switch.on" : "switch.off", server, feature);
        // A short pause before the table is read again.
        Thread.sleep(350);
        // Answers with the whole switches view so the page can redraw from it.
        return switches();
    }

    /** Who is signed in, and what the page may show them. */
    private Object me(Http.Request r) {
        // Everything the page needs to decide what to show, gathered from the session, modules and
        // config.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", r.session.name());
        out.put("uuid", r.session.uuid().toString());
        out.put("version", QuavonexCore.VERSION);
        Map<String, Boolean> perms = new LinkedHashMap<>();
        // One entry per known permission, each checked live, so the map always holds every listed
        // permission with true or false.
        for (String perm : KNOWN_PERMISSIONS) {
            perms.put(perm, can(r, perm));
        }
        out.put("permissions", perms);
        Map<String, String> modules = new LinkedHashMap<>();
        core.modules().states().forEach((id, state) -> modules.put(id, state.name()));
        out.put("modules", modules);
        // Whether LuckPerms is present, as reported by the core.
        out.put("luckperms", core.hasLuckPerms());
        // What the setup page needs to know, without it having to hit a 403 to find out.
        boolean ready = false;
        try {
            // The same readiness test guard applies, read here without throwing.
            ready = r.session.full() && accounts.complete(r.session.uuid());
        } catch (SQLException e) {
            // Degrade to "not ready" rather than refusing to render the page.
            core.logger().warn("Could not read an account: {}", e.toString());
        }
        out.put("signin_ready", ready);
        if (!ready) {
            // The setup screen needs this before it can decide what to ask for.
            try {
                Optional<Accounts.Account> a = accounts.byUuid(r.session.uuid());
                // Sent only when sign-in is not ready; a missing account counts as having no
                // password.
                out.put("has_password", a.map(Accounts.Account::hasPassword).orElse(false));
            } catch (SQLException e) {
                out.put("has_password", false);
            }
        }
        // Whether the mailer reports itself ready.
        out.put("mail_ready", mailer.ready());
        // Only when the map passage has servers and the session may see it.
        out.put("maps", maps != null && can(r, "shottycore.map") && !maps.servers().isEmpty());
        return out;
    }

    /** The event feed a signed-in page subscribes to. */
    private Object events(Http.Request r) {
        // Read once when the stream opens; the booleans are captured, so an open stream keeps its
        // filter even if the rank changes later.
        boolean tickets = can(r, "shottycore.ticket.manage");
        boolean applications = can(r, "shottycore.applications");
        boolean store = can(r, "shottycore.store");
        // An event passes when the session holds the matching permission or the event is not of
        // that kind: without the store permission a "store.*" event is dropped, while an
        // "appeal.new" event passes every filter.
        return sse.stream(r.exchange, type -> (tickets || !WebPanelModule.isTicketEvent(type))
                && (applications || !type.startsWith("application."))
                && (store || !type.startsWith("store.")));
    }

    // ---- dashboard ------------------------------------------------------------

    private Object dashboard(Http.Request r) {
        // One timestamp for every expiry comparison below, so all counts use the same instant.
        long now = System.currentTimeMillis();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("online", core.proxy().getPlayerCount());

        List<Map<String, Object>> servers = new ArrayList<>();
        core.proxy().getAllServers().stream()
                .sorted(Comparator.comparing(s -> s.getServerInfo().getName()))
                .forEach(s -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    String name = s.getServerInfo().getName();
                    m.put("name", name);
                    m.put("players", s.getPlayersConnected().size());
                    m.put("companion", core.chatGuard().companion(name)
                            .map(c -> c.platform() + " " + c.version()).orElse(null));
                    m.put("linked", core.chatGuard().link().linked(name));
                    m.put("link_seen", core.chatGuard().link().lastSeen(name));
                    servers.add(m);
                });
        out.put("servers", servers);

        // Which online players count as staff comes from config, with a default permission.
        String staffPerm = core.config().string("player-data.staff-list-permission", "shottycore.staffchat");
        List<Map<String, Object>> staff = new ArrayList<>();
        for (Player p : core.proxy().getAllPlayers()) {
            if (!p.hasPermission(staffPerm)) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", p.getUsername());
            m.put("uuid", p.getUniqueId().toString());
            m.put("server", p.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null));
            // Whether the player is in staff mode, read from the core's staff-mode set.
            m.put("staff_mode", core.staffMode().contains(p.getUniqueId()));
            staff.add(m);
        }
        out.put("staff", staff);
        out.put("maintenance", core.modules().get("maintenance", MaintenanceModule.class)
                .map(MaintenanceModule::isEnabled).orElse(false));

        // The work fills out in place and returns null; all counts share one connection.
        db(c -> {
            Map<String, Object> counts = new LinkedHashMap<>();
            counts.put("open_reports", Sql.count(c, "SELECT COUNT(*) FROM reports WHERE status <> 'CLOSED'"));
            counts.put("open_tickets", Sql.count(c, "SELECT COUNT(*) FROM tickets WHERE status <> 'CLOSED'"));
            counts.put("open_appeals", Sql.count(c, "SELECT COUNT(*) FROM appeals WHERE status = 'OPEN'"));
            // Counts a session may not see are sent as 0 rather than left out, so the page always
            // finds every key.
            counts.put("open_applications", can(r, "shottycore.applications")
                    ? Sql.count(c, "SELECT COUNT(*) FROM staff_applications WHERE status IN ('NEW', 'REVIEWING')") : 0L);
            counts.put("store_attention", can(r, "shottycore.store")
                ? Sql.count(c, "SELECT COUNT(*) FROM store_orders WHERE status IN ('FAILED', 'DISPUTED')") : 0L);
            // Active bans are flagged active and have no expiry (NULL) or one later than now.
            counts.put("active_bans", Sql.count(c,
                    "SELECT COUNT(*) FROM punishments WHERE type = 'BAN' AND active AND (expires_at IS NULL OR expires_at > ?)", now));
            counts.put("active_mutes", Sql.count(c,
                    "SELECT COUNT(*) FROM punishments WHERE type = 'MUTE' AND active AND (expires_at IS NULL OR expires_at > ?)", now));
            counts.put("watchlist", Sql.count(c, "SELECT COUNT(*) FROM watchlist"));
            counts.put("open_flags", can(r, "shottycore.monitor")
                    ? Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE status = 'OPEN'") : 0L);
            counts.put("players_total", Sql.count(c, "SELECT COUNT(*) FROM players"));
            // Distinct players with a session that started within the last 24 hours, i.e.
            // joined_at later than now minus 86,400,000 ms.
            counts.put("joined_today", Sql.count(c,
                    "SELECT COUNT(DISTINCT uuid) FROM sessions WHERE joined_at > ?", now - TimeUnit.DAYS.toMillis(1)));
            out.put("counts", counts);

            // Recent punishments, the newest eight, only for sessions with the history permission.
            out.put("recent_punishments", can(r, "shottycore.history")
                    ? Sql.query(c,
                    "SELECT id, type, target_uuid, target_name, reason, staff_name, created_at, expires_at, active, removed_at "
                            + "FROM punishments ORDER BY created_at DESC LIMIT 8", Api::row)
                    : List.of());
            // Whether the staff-tasks module is on; both the count and the list below depend on
            // it.
            boolean tasks = core.modules().get("staff-tasks", TasksModule.class).isPresent();
            String me = r.session.uuid().toString();
            // counts was already put into out above; this adds to the same map, so my_tasks still
            // reaches the response.
            counts.put("my_tasks", tasks
                    ? Sql.count(c, "SELECT COUNT(*) FROM staff_tasks WHERE assignee_uuid = ? AND status IN ('ASSIGNED', 'IN_PROGRESS')", me)
                    : 0L);
            // Ordering by (due_at IS NULL) puts tasks with a due date first, earliest due first,
            // then undated tasks newest first; at most six.
            out.put("my_tasks", tasks ? Sql.query(c, """
                    SELECT id, title, status, created_by_name, due_at, created_at, updated_at
                    FROM staff_tasks WHERE assignee_uuid = ? AND status IN ('ASSIGNED', 'IN_PROGRESS')
                    ORDER BY (due_at IS NULL), due_at, created_at DESC LIMIT 6""", Api::row, me) : List.of());
            // Anticheat flags active in the last two days, limited to eight and shown only with
            // the history permission.
            out.put("recent_flags", can(r, "shottycore.history") ? Sql.query(c, """
                    SELECT id, uuid, name, source, check_name, violations, alerts, details, server, created_at, last_at
                    FROM anticheat_flags WHERE last_at > ? ORDER BY last_at DESC, id DESC LIMIT 8""",
                    Api::row, now - TimeUnit.DAYS.toMillis(2)) : List.of());
            return null;
        });
        return out;
    }

    // ---- reports --------------------------------------------------------------

    private Object reports(Http.Request r) {
        // The status parameter only selects one of four fixed SQL fragments; any unknown value
        // falls back to open reports.
        String status = r.query("status", "open");
        // Page numbers below 1 are raised to 1, so the offset is never negative.
        int page = Math.max(1, r.intQuery("page", 1));
        String where = switch (status) {
            case "claimed" -> "status = 'CLAIMED'";
            case "closed" -> "status = 'CLOSED'";
            case "all" -> "1 = 1";
            default -> "status = 'OPEN'";
        };
        // The count and the rows use the same WHERE clause, so total matches what paging walks
        // through; page 3 skips (3 - 1) * 25 = 50 rows.
        return db(c -> page(Sql.count(c, "SELECT COUNT(*) FROM reports WHERE " + where), page, Sql.query(c,
                "SELECT id, reporter_uuid, reporter_name, target_uuid, target_name, reason, details, server,"
                        + " status, created_at, claimed_by_name, claimed_at, closed_by_name, closed_at, outcome"
                        + " FROM reports WHERE " + where + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                s -> {
                    Map<String, Object> m = Api.row(s);
                    // Adds the reported player's current server, null when offline.
                    m.put("target_server", serverOf(String.valueOf(m.get("target_uuid"))));
                    return m;
                }, PAGE, (page - 1) * PAGE)));
    }

    // ---- punishments ----------------------------------------------------------

    private Object punishments(Http.Request r) {
        // Clamped to at least 1, as in reports.
        int page = Math.max(1, r.intQuery("page", 1));
        long now = System.currentTimeMillis();
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Only the four listed type names add a filter; any other value, including empty, lists
        // every type.
        String type = r.query("type", "").toUpperCase(Locale.ROOT);
        if (Set.of("BAN", "MUTE", "WARN", "KICK").contains(type)) {
            where.add("type = ?");
            params.add(type);
        }
        // Kicks are never "active", because they have no duration, so they are excluded from the
        // active view.
        if (r.query("state", "all").equals("active")) {
            where.add("active AND type <> 'KICK' AND (expires_at IS NULL OR expires_at > ?)");
            params.add(now);
        }
        String q = r.query("q", "");
        if (!q.isEmpty()) {
            // Searches the target, the staff member and the reason.
            where.add("(target_name LIKE ? OR staff_name LIKE ? OR reason LIKE ?)");
            String like = "%" + q + "%";
            params.add(like);
            params.add(like);
            params.add(like);
        }
        String clause = where.isEmpty() ? "1 = 1" : String.join(" AND ", where);
        // params is shared by the count and the row query; with() appends LIMIT and OFFSET only
        // for the second.
        return db(c -> page(Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE " + clause, params.toArray()),
                page, Sql.query(c,
                        "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid,"
                                + " staff_name, server, created_at, expires_at, active, silent,"
                                + " removed_by_name, removed_at, removed_reason"
                                + " FROM punishments WHERE " + clause + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                        Api::punishmentRow, with(params, PAGE, (page - 1) * PAGE))));
    }

    /**
     * Shapes a punishment row for the page, removing the target's IP and the staff member's uuid.
     */
    private static Map<String, Object> punishmentRow(ResultSet rs) throws SQLException {
        Map<String, Object> m = Api.row(rs);
        // Never sent to the page: removed here, server-side.
        m.remove("target_ip");
        m.remove("staff_uuid");
        return m;
    }

    /**
     * Steps run in order: type, permissions, reason and duration, the permanent check, the target
     * lookup and finally the module call. Every permission check happens before the player lookup.
     */
    private Object punish(Http.Request r) throws Exception {
        PunishmentsModule module = module("punishments", PunishmentsModule.class);

        Punishment.Type type;
        try {
            // Case-insensitive: "ban" and "BAN" both give Punishment.Type.BAN; any other word
            // answers 400.
            type = Punishment.Type.valueOf(r.required("type", 8).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Http.ApiError(400, "Unknown punishment type");
        }
        // The IP flag is honoured only for bans and is dropped silently for the other types.
        boolean ip = r.flag("ip") && type == Punishment.Type.BAN;

        // Every capability is checked separately, so a session is told up front
        // what it may not do.
        String base = switch (type) {
            case BAN -> "shottycore.ban";
            case MUTE -> "shottycore.mute";
            case KICK -> "shottycore.kick";
            case WARN -> "shottycore.warn";
        };
        need(r, base);
        if (ip) {
            need(r, "shottycore.ban.ip");
        }

        // Authority is decided before the preset is resolved to a reason and a duration.
        Long millis = null;
        String duration = r.text("duration");
        String reason = r.text("reason");
        Reasons.Kind kind = PunishCommands.kindOf(type);
        // Looks the reason text up in the preset list for this kind.
        Optional<Reasons.Reason> listed = core.reasons().find(kind, reason);
        // typed records whether the caller gave a duration, before a preset's duration can fill it
        // in below.
        boolean typed = !duration.isEmpty();
        // Without the custom permission, only the set reasons may be used.
        if (!can(r, "shottycore.punish.custom")) {
            // listProblem returns a message key for what the session may not do, or null; each
            // known key gets its own panel message.
            String problem = PunishCommands.listProblem(core.reasons(), type, listed.isPresent(), typed);
            String name = type.name().toLowerCase(Locale.ROOT);
            if (problem != null) {
                throw new Http.ApiError(403, switch (problem) {
                    case "punish.no-presets" -> "No " + name
                            + " reasons are set up yet. An admin adds them under Admin > Reasons.";
                    case "punish.preset-duration" -> "The length comes with the reason. Leave the time empty.";
                    default -> "Pick one of the set " + name + " reasons: "
                            + PunishCommands.listed(core.reasons(), type);
                });
            }
        }
        if (listed.isPresent()) {
            // The preset's own name replaces the typed reason, so the stored reason matches the
            // list.
            reason = listed.get().name();
        }

        // With no typed duration the preset's duration is used, and a null duration on the preset
        // becomes "".
        if (duration.isEmpty()) {
            duration = listed.map(Reasons.Reason::duration).orElse("");
            if (duration == null) {
                duration = "";
            }
        }
        // Kicks take no duration, so anything given for a kick is ignored.
        if (!duration.isEmpty() && type != Punishment.Type.KICK) {
            OptionalLong parsed = Durations.parse(duration);
            if (parsed.isEmpty()) {
                throw new Http.ApiError(400, "That isn't a time I understand. Try 30m, 12h, 7d or perm.");
            }
            // A parsed value of -1 leaves millis null, the same as giving no time, which the check
            // below treats as permanent.
            if (parsed.getAsLong() != -1) {
                millis = parsed.getAsLong();
            }
        }
        // A reason picked from the list brings its own length, so it needs no .perm grant.
        boolean fromList = listed.isPresent() && !typed;
        // A typed "perm", or no time at all, on a ban or mute needs the type's .perm grant; a
        // preset picked without a typed time does not. Example: a ban with "7d" passes, a ban with
        // "perm" needs shottycore.ban.perm.
        if (millis == null && !fromList
                && (type == Punishment.Type.BAN || type == Punishment.Type.MUTE)
                && !can(r, base + ".perm")) {
            throw new Http.ApiError(403, "You can only give timed punishments. Add a time, like 7d.");
        }

        // Resolves the name to a player who has joined, waiting up to 10 seconds; an unknown name
        // answers 404.
        Target target = core.lookup().find(r.required("player", 16)).get(10, TimeUnit.SECONDS)
                .orElseThrow(() -> new Http.ApiError(404, "No player with that name has joined the network"));

        PunishmentsModule.Outcome outcome = module.punish(actor(r), new PunishmentsModule.Request(
                type, target, millis, reason, r.flag("silent"), ip)).get(10, TimeUnit.SECONDS);
        if (!outcome.ok()) {
            throw new Http.ApiError(409, plain(outcome.key(), "player", target.name()));
        }
        // Returns only the new punishment's id.
        return Map.of("id", outcome.punishment().id());
    }

    private Object revoke(Http.Request r) throws Exception {
        // The revoke reason may be empty; a refusal such as an already lifted punishment becomes a
        // 409.
        PunishmentsModule.Outcome outcome = module("punishments", PunishmentsModule.class)
                .revoke(actor(r), r.longParam("id"), r.text("reason")).get(10, TimeUnit.SECONDS);
        if (!outcome.ok()) {
            throw new Http.ApiError(409, plain(outcome.key(), "player", ""));
        }
        return null;
    }

    // ---- the companion's return channel ----------------------------------------

    private Object companionSync(Http.Request r) throws Exception {
        // Generous, but not unlimited: this route is open to anyone.
        if (!http.allow("companion:" + r.ip, 600, 60_000)) {
            // More than 600 calls from one IP inside a 60,000 ms window answer 429; how the window
            // is counted is up to Http.allow.
            throw new Http.ApiError(429, "Too many calls");
        }
        try {
            // The link parses the body and returns the response; CompanionLink.Refused marks a
            // call it turned down.
            return core.chatGuard().link().sync(r.body());
        } catch (CompanionLink.Refused e) {
            // Refusals are metered separately and more tightly.
            if (!http.allow("companion-refused:" + r.ip, 20, 60_000)) {
                // Refused calls also count against a tighter meter of 20 a minute; once it is used
                // up the caller gets 429 instead of the refusal text.
                throw new Http.ApiError(429, "Too many calls");
            }
            throw new Http.ApiError(403, e.getMessage());
        }
    }

    /**
     * Enrolment, spoken by a server the panel has not met, so it is guarded by
     * nothing but a tight per-IP meter.
     */
    private Object companionEnrol(Http.Request r) throws Exception {
        // Twenty enrolment calls per IP per minute, for both steps together.
        if (!http.allow("companion-enrol:" + r.ip, 20, 60_000)) {
            throw new Http.ApiError(429, "Too many calls");
        }
        CompanionLink link = core.chatGuard().link();
        try {
            // "start" opens an enrolment; any other step is treated as finishing with the given
            // ticket.
            if ("start".equals(r.text("step"))) {
                return link.enrolStart();
            }
            // Empty until a server shows the code.
            return link.enrolFinish(r.text("ticket"))
                    .orElseThrow(() -> new Http.ApiError(404, "No server shows the code yet"));
        } catch (CompanionLink.Refused e) {
            throw new Http.ApiError(403, e.getMessage());
        }
    }

    // ---- players --------------------------------------------------------------

    /**
     * Players by name. An empty search returns the most recently seen players,
     * with everyone online added.
     */
    private Object players(Http.Request r) {
        // Non-empty searches are matched on the start of the name, newest seen first, up to 30
        // rows.
        String q = r.query("q", "");
        if (!q.isEmpty()) {
            // '%' is removed and '_' gets a backslash before '%' is appended, so "Al_x" becomes
            // the pattern "Al\_x%".
            return db(c -> Sql.query(c,
                    PLAYER_ROW + " WHERE name LIKE ? ORDER BY last_seen DESC LIMIT 30",
                    this::online, q.replace("%", "").replace("_", "\\_") + "%"));
        }
        // With no search, the 60 most recently seen players come first, then any online player not
        // yet among them.
        return db(c -> {
            List<Map<String, Object>> rows = new ArrayList<>(Sql.query(c,
                    PLAYER_ROW + " ORDER BY last_seen DESC LIMIT 60", this::online));
            // Online players missing from the recent rows are added, up to 260 rows.
            Set<String> have = new HashSet<>();
            // UUIDs already in the list, so an online player is not added twice.
            rows.forEach(m -> have.add(String.valueOf(m.get("uuid"))));
            for (Player p : core.proxy().getAllPlayers()) {
                String id = p.getUniqueId().toString();
                // The loop keeps going after the cap but adds nothing more, so the list never
                // passes 260 rows.
                if (have.contains(id) || rows.size() >= 260) {
                    continue;
                }
                // One lookup per online player not already in the list; a player with no stored
                // row is skipped.
                Sql.one(c, PLAYER_ROW + " WHERE uuid = ?", this::online, id).ifPresent(rows::add);
            }
            // Who is here lists first. The rest follow, most recent first.
            rows.sort(Comparator.comparing((Map<String, Object> m) -> m.get("server") == null)
                    .thenComparing(m -> { Object seen = m.get("last_seen");
                        // Negated so that larger last_seen values sort first, e.g. 2000 before
                        // 1000; a missing or non-numeric last_seen counts as 0, after every
                        // positive timestamp.
                        return seen instanceof Number n ? -n.longValue() : 0L; }));
            return rows;
        });
    }

    private Object player(Http.Request r) {
        // Parsed only to validate, so a bad id answers 400 before any query runs.
        String uuid = r.param("uuid");
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            throw new Http.ApiError(400, "Bad player id");
        }
        // IPs are gated independently of the profile itself.
        boolean ips = can(r, "shottycore.sessions.ip");
        // One timestamp for both the ban and the mute checks.
        long now = System.currentTimeMillis();
        return db(c -> {
            // Every column of the player row is read; last_ip is then removed unless the session
            // may see IPs.
            Map<String, Object> player = Sql.one(c, "SELECT * FROM players WHERE uuid = ?", Api::row, uuid)
                    .orElseThrow(() -> new Http.ApiError(404, "That player has never joined"));
            if (!ips) {
                player.remove("last_ip");
            }
            // Current server, or null when offline.
            player.put("server", serverOf(uuid));

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("player", player);
            // Goes through punishmentRow, so the target's IP and the staff uuid never reach the
            // page even with the history permission.
            out.put("punishments", can(r, "shottycore.history") ? Sql.query(c,
                    "SELECT id, type, target_uuid, target_name, target_ip, ip_based, reason, staff_uuid,"
                            + " staff_name, server, created_at, expires_at, active, silent,"
                            + " removed_by_name, removed_at, removed_reason"
                            + " FROM punishments WHERE target_uuid = ? ORDER BY created_at DESC LIMIT 50",
                    Api::punishmentRow, uuid) : List.of());
            // Both flags use the same active-and-unexpired rule as the dashboard counts.
            out.put("banned", Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE target_uuid = ? AND type = 'BAN'"
                    + " AND active AND (expires_at IS NULL OR expires_at > ?)", uuid, now) > 0);
            out.put("muted", Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE target_uuid = ? AND type = 'MUTE'"
                    + " AND active AND (expires_at IS NULL OR expires_at > ?)", uuid, now) > 0);
            // Recent sessions, the newest 20; each row's ip is removed unless the session may see
            // IPs.
            if (can(r, "shottycore.sessions")) {
                out.put("sessions", Sql.query(c,
                        "SELECT ip, protocol, client_brand, first_server, joined_at, left_at FROM sessions"
                                + " WHERE uuid = ? ORDER BY joined_at DESC LIMIT 20",
                        s -> {
                            Map<String, Object> m = Api.row(s);
                            if (!ips) {
                                m.remove("ip");
                            }
                            return m;
                        }, uuid));
            }
            if (can(r, "shottycore.alts")) {
                // Alternate accounts come from the player-data module's shared query.
                out.put("alts", PlayerDataModule.alts(c, uuid));
            }
            // Only if a party exists, so a player with none carries nothing.
            core.modules().get("party", PartyModule.class)
                    .flatMap(p -> p.partyOf(UUID.fromString(uuid)))
                    .ifPresent(p -> out.put("party", p));
            // Each section below is added only when its permission is held, so a missing key means
            // "not allowed", not "empty".
            if (can(r, "shottycore.notes")) {
                out.put("notes", Sql.query(c,
                        "SELECT id, author_name, note, created_at FROM notes WHERE target_uuid = ?"
                                + " ORDER BY created_at DESC LIMIT 50", Api::row, uuid));
            }
            if (can(r, "shottycore.watchlist")) {
                out.put("watch", Sql.one(c, "SELECT note, added_by_name, created_at FROM watchlist WHERE uuid = ?",
                        Api::row, uuid).orElse(null));
            }
            if (can(r, "shottycore.report.manage")) {
                out.put("reports", Sql.query(c,
                        "SELECT id, reporter_name, reason, status, outcome, created_at FROM reports"
                                + " WHERE target_uuid = ? ORDER BY created_at DESC LIMIT 15", Api::row, uuid));
            }
            if (can(r, "shottycore.history")) {
                out.put("anticheat", Sql.query(c, """
                        SELECT id, uuid, name, source, check_name, violations, alerts, details, server, created_at, last_at
                        FROM anticheat_flags WHERE uuid = ? ORDER BY last_at DESC, id DESC LIMIT 100""", Api::row, uuid));
                Map<String, Object> ac = new LinkedHashMap<>();
                // COALESCE turns "no flags" into 0 rather than NULL, so the count is 0 for a clean
                // player.
                ac.put("total", Sql.count(c, "SELECT COALESCE(SUM(alerts), 0) FROM anticheat_flags WHERE uuid = ?", uuid));
                ac.put("week", Sql.count(c, "SELECT COALESCE(SUM(alerts), 0) FROM anticheat_flags WHERE uuid = ? AND last_at > ?",
                        uuid, now - TimeUnit.DAYS.toMillis(7)));
                // Per-check summary over the last 30 days, from the anticheat module.
                ac.put("checks", AnticheatModule.summary(c, uuid, now - TimeUnit.DAYS.toMillis(30)));
                out.put("anticheat_summary", ac);
            }
            return out;
        });
    }

    /** Force-close a party from the panel. */
    private Object disbandParty(Http.Request r) {
        // Reads the leader's name from the current party list before disbanding, since it is
        // recorded in the audit entry.
        long id = r.longParam("id");
        PartyModule party = module("party", PartyModule.class);
        // Audited under the name of who led it.
        String leader = party.parties().stream()
                .filter(p -> ((Number) p.get("id")).longValue() == id)
                .map(p -> String.valueOf(p.get("leader_name")))
                .findFirst().orElse(null);
        // A party missing from the list answers 404 without trying to disband; a disband that
        // reports false answers the same.
        if (leader == null || !party.disbandFromPanel(id, r.session.name())) {
            throw new Http.ApiError(404, "That party is not there any more");
        }
        // Recorded only after the disband succeeded.
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "party.disband", leader, "");
        // The fresh list, so the page updates at once.
        return Map.of("parties", party.parties());
    }

    /**
     * Resolves a path uuid to a known player: 400 when it is not a UUID, 404 when no such player
     * has joined.
     */
    private Target targetOf(String uuid) throws Exception {
        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            throw new Http.ApiError(400, "Bad player id");
        }
        // Waits up to 10 seconds for the lookup.
        return core.lookup().find(id).get(10, TimeUnit.SECONDS)
                .orElseThrow(() -> new Http.ApiError(404, "That player has never joined"));
    }

    /**
     * The note text is required and capped at 1024 characters; the name stored with it comes from
     * the lookup, not the request.
     */
    private Object addNote(Http.Request r) throws Exception {
        Target t = targetOf(r.param("uuid"));
        module("player-data", PlayerDataModule.class)
                .addNote(actor(r), t.uuid(), t.name(), r.required("text", 1024)).get(10, TimeUnit.SECONDS);
        return null;
    }

    /**
     * The watch note may be empty.
     */
    private Object watch(Http.Request r) throws Exception {
        Target t = targetOf(r.param("uuid"));
        module("watchlist", WatchlistModule.class)
                .add(actor(r), t.uuid(), t.name(), r.text("note")).get(10, TimeUnit.SECONDS);
        return null;
    }

    /**
     * Removes the player from the watchlist through the module, waiting up to 10 seconds.
     */
    private Object unwatch(Http.Request r) throws Exception {
        Target t = targetOf(r.param("uuid"));
        module("watchlist", WatchlistModule.class).remove(actor(r), t.uuid(), t.name()).get(10, TimeUnit.SECONDS);
        return null;
    }

    // ---- tickets --------------------------------------------------------------

    private Object tickets(Http.Request r) {
        // Clamped to at least 1, as in the other paged lists.
        String status = r.query("status", "open");
        int page = Math.max(1, r.intQuery("page", 1));
        List<Object> params = new ArrayList<>();
        String where = switch (status) {
            case "closed" -> "status = 'CLOSED'";
            case "all" -> "1 = 1";
            // "mine" is the only status that adds a parameter; it is added inside the switch so
            // its "?" lines up with params.
            case "mine" -> {
                params.add(r.session.uuid().toString());
                yield "status <> 'CLOSED' AND assigned_uuid = ?";
            }
            default -> "status <> 'CLOSED'";
        };
        // Open tickets list before closed ones, those with unread staff messages first, then the
        // most recently updated.
        return db(c -> page(Sql.count(c, "SELECT COUNT(*) FROM tickets WHERE " + where, params.toArray()), page,
                Sql.query(c,
                        "SELECT id, creator_uuid, creator_name, subject, status, assigned_uuid, assigned_name,"
                                + " created_at, updated_at, closed_at, creator_unread, staff_unread FROM tickets"
                                + " WHERE " + where + " ORDER BY (status = 'CLOSED'), staff_unread DESC,"
                                + " updated_at DESC LIMIT ? OFFSET ?",
                        Api::row, with(params, PAGE, (page - 1) * PAGE))));
    }

    private Object ticket(Http.Request r) {
        long id = r.longParam("id");
        // Reading the ticket and clearing its unread flag share one connection.
        return db(c -> {
            Map<String, Object> ticket = Sql.one(c,
                    "SELECT id, creator_uuid, creator_name, subject, status, assigned_uuid, assigned_name,"
                            + " created_at, updated_at, closed_at, creator_unread, staff_unread FROM tickets WHERE id = ?",
                    Api::row, id).orElseThrow(() -> new Http.ApiError(404, "No such ticket"));
            // Opening it is reading it.
            Sql.update(c, "UPDATE tickets SET staff_unread = FALSE WHERE id = ?", id);
            // The creator's current server, or null when offline.
            ticket.put("creator_server", serverOf(String.valueOf(ticket.get("creator_uuid"))));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ticket", ticket);
            // Messages oldest first; id breaks ties between messages with the same timestamp.
            out.put("messages", Sql.query(c,
                    "SELECT id, author_name, staff, message, created_at FROM ticket_messages"
                            + " WHERE ticket_id = ? ORDER BY created_at, id", Api::row, id));
            return out;
        });
    }

    // ---- chat log -------------------------------------------------------------

    private Object chatlog(Http.Request r) {
        // Each filter adds a clause and its parameter in step, so placeholders and values stay in
        // the same order.
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String player = r.query("player", "");
        String server = r.query("server", "");
        String q = r.query("q", "");
        if (!player.isEmpty()) {
            where.add("name = ?");
            params.add(player);
        }
        if (!server.isEmpty()) {
            where.add("server = ?");
            params.add(server);
        }
        if (!q.isEmpty()) {
            where.add("message LIKE ?");
            params.add("%" + q + "%");
        }
        // Commands are included by default; any value other than "1" leaves them out.
        if (!r.query("commands", "1").equals("1")) {
            where.add("NOT is_command");
        }
        // Cursor paging by id: a chat log grows without bound.
        long before = 0;
        try {
            // A value that is not a number is ignored and leaves before at 0, meaning no cursor.
            before = Long.parseLong(r.query("before", "0"));
        } catch (NumberFormatException ignored) {
        }
        // Returns rows older than the given id; passing the smallest id of a page gives the next
        // 100 older rows.
        if (before > 0) {
            where.add("id < ?");
            params.add(before);
        }
        String clause = where.isEmpty() ? "1 = 1" : String.join(" AND ", where);
        // Newest first, 100 rows at most, with no total count.
        return db(c -> Sql.query(c,
                "SELECT id, uuid, name, server, message, is_command, blocked, created_at FROM chat_log"
                        + " WHERE " + clause + " ORDER BY id DESC LIMIT 100",
                Api::row, params.toArray()));
    }

    // ---- appeals --------------------------------------------------------------

    private Object appeals(Http.Request r) {
        // Only "all" widens the list; any other status shows open appeals.
        String where = r.query("status", "open").equals("all") ? "1 = 1" : "a.status = 'OPEN'";
        // Only one of two fixed fragments is formatted into the query; open appeals sort first,
        // then newest, up to 100.
        return db(c -> Sql.query(c, """
                SELECT a.id, a.punishment_id, a.player_uuid, a.player_name, a.message, a.contact, a.status, a.created_at,
                       a.decided_by_name, a.decided_at, a.response,
                       p.type AS punishment_type, p.reason AS punishment_reason, p.staff_name AS punishment_staff,
                       p.created_at AS punishment_date, p.expires_at AS punishment_expires, p.active AS punishment_active
                FROM appeals a JOIN punishments p ON p.id = a.punishment_id
                WHERE %s ORDER BY (a.status <> 'OPEN'), a.created_at DESC LIMIT 100""".formatted(where), Api::row));
    }

    /**
     * Reads the appeal, lifts the punishment when accepting, records the decision, then audits,
     * publishes and tells the player.
     */
    private Object decideAppeal(Http.Request r) throws Exception {
        long id = r.longParam("id");
        // Exactly "accept" or "deny"; anything else answers 400.
        boolean accept = switch (r.required("decision", 8)) {
            case "accept" -> true;
            case "deny" -> false;
            default -> throw new Http.ApiError(400, "Decision must be accept or deny");
        };
        String response = r.text("response");
        // An empty response is allowed and is stored as NULL below.
        if (response.length() > 2000) {
            throw new Http.ApiError(400, "Response is too long");
        }
        Map<String, Object> appeal = db(c -> Sql.one(c,
                "SELECT id, punishment_id, player_uuid, player_name, status FROM appeals WHERE id = ?",
                Api::row, id)).orElseThrow(() -> new Http.ApiError(404, "No such appeal"));
        // A decided appeal answers 409 before anything is changed.
        if (!"OPEN".equals(appeal.get("status"))) {
            throw new Http.ApiError(409, "That appeal was already decided");
        }
        // The column is read as a Number, so the cast works whichever integer type the driver
        // returns.
        long punishmentId = ((Number) appeal.get("punishment_id")).longValue();

        // Acceptance lifts the punishment it concerns.
        if (accept) {
            // Accepting needs the undo permission because it revokes the punishment; denying needs
            // only the route's appeals permission.
            need(r, "shottycore.undo");
            // Revokes with the fixed reason "Appeal accepted", waiting up to 10 seconds.
            PunishmentsModule.Outcome outcome = module("punishments", PunishmentsModule.class)
                    .revoke(actor(r), punishmentId, "Appeal accepted").get(10, TimeUnit.SECONDS);
            // Already lifted is not a refusal.
            if (!outcome.ok() && !outcome.key().equals("undo.not-active")) {
                throw new Http.ApiError(409, plain(outcome.key(), "player", ""));
            }
        }

        // The status = 'OPEN' condition keeps a decision recorded in the meantime from being
        // overwritten.
        db(c -> Sql.update(c, "UPDATE appeals SET status = ?, decided_by_uuid = ?, decided_by_name = ?,"
                        + " decided_at = ?, response = ? WHERE id = ? AND status = 'OPEN'",
                accept ? "ACCEPTED" : "DENIED", r.session.uuid(), r.session.name(),
                System.currentTimeMillis(), response.isEmpty() ? null : response, id));
        // The audit target is the player's name, with the appeal and punishment ids in the
        // details.
        core.audit().record(actor(r), accept ? "appeal.accept" : "appeal.deny",
                String.valueOf(appeal.get("player_name")), "#" + id + " (punishment #" + punishmentId + ")");
        // Published on the bus as appeal.update with the id, new status and staff name.
        core.bus().publish("appeal.update", "id", id, "status", accept ? "ACCEPTED" : "DENIED",
                "staff", r.session.name());

        // The player hears it in game, if online.
        try {
            // A stored uuid that does not parse is skipped, so the decision still succeeds.
            core.proxy().getPlayer(UUID.fromString(String.valueOf(appeal.get("player_uuid"))))
                    .ifPresent(p -> p.sendMessage(core.lang().get(
                            accept ? "appeal.accepted" : "appeal.denied",
                            StaffCommand.p("id", punishmentId))));
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    // ---- public appeals -------------------------------------------------------

    private Map<String, Object> appealView(Connection c, long id, String name) throws SQLException {
        // Matches only a ban or mute whose id and target name both fit, the name compared
        // case-insensitively; anything else answers the same 404, so a wrong id and a wrong name
        // cannot be told apart.
        Map<String, Object> pun = Sql.one(c,
                "SELECT id, type, target_name, reason, created_at, expires_at, active, removed_at"
                        + " FROM punishments WHERE id = ? AND type IN ('BAN', 'MUTE')"
                        + " AND LOWER(target_name) = LOWER(?)", Api::row, id, name)
                .orElseThrow(() -> new Http.ApiError(404,
                        "We couldn't find a ban or mute with that ID for that player name. "
                                + "Check both and try again."));
        // Read as a Number so any integer column type works; null means no expiry.
        Number expires = (Number) pun.get("expires_at");
        // In force means still active and either permanent or expiring after now.
        boolean inForce = Boolean.TRUE.equals(pun.get("active"))
                && (expires == null || expires.longValue() > System.currentTimeMillis());
        pun.put("in_force", inForce);
        // The raw state columns are dropped once in_force is worked out, so only the derived flag
        // reaches the public page.
        pun.remove("active");
        pun.remove("removed_at");
        // Only the most recent appeal for this punishment is attached, or null when there is none.
        pun.put("appeal", Sql.one(c, "SELECT status, created_at, decided_at, response FROM appeals"
                + " WHERE punishment_id = ? ORDER BY created_at DESC LIMIT 1", Api::row, id).orElse(null));
        return pun;
    }

    /** Step one: prove you hold the ban — its ID plus the name it was issued to. */
    private Object appealLookup(Http.Request r) {
        // The config flag defaults to true; when false, both public routes answer 404.
        if (!core.config().bool("web-panel.appeals.enabled", true)) {
            throw new Http.ApiError(404, "Appeals are closed");
        }
        // Twenty lookups per IP in ten minutes; this meter runs before any database work.
        if (!http.allow("appeal-lookup:" + r.ip, 20, TimeUnit.MINUTES.toMillis(10))) {
            throw new Http.ApiError(429, "Too many tries. Please wait a few minutes.");
        }
        // The id is required and capped at 12 characters before parsing; the name at 16.
        long id = parseId(r.required("id", 12));
        String name = r.required("name", 16);
        return db(c -> appealView(c, id, name));
    }

    /** Step two: submit (or resubmit) the appeal, then tell staff. */
    private Object appealSubmit(Http.Request r) {
        // Same switch as appealLookup; this route has no early meter of its own.
        if (!core.config().bool("web-panel.appeals.enabled", true)) {
            throw new Http.ApiError(404, "Appeals are closed");
        }
        long id = parseId(r.required("id", 12));
        String name = r.required("name", 16);
        String message = r.required("message", 3000);
        String contact = r.text("contact");
        // The message must be 20 to 3000 characters; the upper bound comes from required().
        if (message.length() < 20) {
            throw new Http.ApiError(400, "Please tell us a bit more (at least 20 characters).");
        }
        if (contact.length() > 128) {
            throw new Http.ApiError(400, "Contact is too long");
        }
        // The hourly per-IP limit comes from config, default 5.
        int perHour = core.config().integer("web-panel.appeals.per-ip-per-hour", 5);
        // All checks and the insert run on one connection, in order: proof, in force, no open
        // appeal, under three appeals, then the meter.
        Map<String, Object> view = db(c -> {
            Map<String, Object> pun = appealView(c, id, name);
            // An expired or lifted punishment cannot be appealed.
            if (!Boolean.TRUE.equals(pun.get("in_force"))) {
                throw new Http.ApiError(409, "That punishment has already ended, so there's nothing to appeal.");
            }
            Object existing = pun.get("appeal");
            // Only the latest appeal is checked, so a new appeal is blocked while the last one is
            // still open.
            if (existing instanceof Map<?, ?> m && "OPEN".equals(m.get("status"))) {
                throw new Http.ApiError(409, "You already have an appeal waiting for a decision.");
            }
            // At most three appeals per punishment, whatever their outcome.
            if (Sql.count(c, "SELECT COUNT(*) FROM appeals WHERE punishment_id = ?", id) >= 3) {
                throw new Http.ApiError(409, "This punishment has been appealed the maximum number of times.");
            }
            // Last, so an invalid id/name/duplicate does not eat a submission.
            if (!http.allow("appeal:" + r.ip, perHour, TimeUnit.HOURS.toMillis(1))) {
                throw new Http.ApiError(429, "Too many appeals from your connection. Try again later.");
            }
            // appealView has just matched this id, so its row is expected here.
            String uuid = Sql.one(c, "SELECT target_uuid FROM punishments WHERE id = ?",
                    s -> s.getString(1), id).orElseThrow();
            // The appeal is stored under the name on the punishment, not the one typed, together
            // with the submitter's IP.
            Sql.insert(c,
                    "INSERT INTO appeals (punishment_id, player_uuid, player_name, message, contact,"
                            + " status, created_at, submitter_ip) VALUES (?, ?, ?, ?, ?, 'OPEN', ?, ?)",
                    id, uuid, pun.get("target_name"), message, contact.isEmpty() ? null : contact,
                    System.currentTimeMillis(), r.ip);
            // Re-read after the insert, so the returned view already carries the new appeal.
            return appealView(c, id, name);
        });
        // Staff hear of it the moment it lands.
        core.notifyStaff("shottycore.appeals", core.lang().get("appeal.staff-new",
                StaffCommand.p("player", view.get("target_name")), StaffCommand.p("id", id),
                StaffCommand.p("url", core.config().string("web-panel.public-url", "https://staff.example.com")
                        .replaceAll("/+$", "") + "/#/appeals")));
        // Published as appeal.new with the punishment id and player name.
        core.bus().publish("appeal.new", "punishment", id, "player", String.valueOf(view.get("target_name")));
        return view;
    }

    /**
     * Accepts forms like "#42" or " 42 ": the '#' is removed and whitespace stripped before
     * parsing, giving 42.
     */
    private static long parseId(String text) {
        try {
            return Long.parseLong(text.replace("#", "").strip());
        } catch (NumberFormatException e) {
            throw new Http.ApiError(400, "The ID is the number shown on your ban screen, like 42.");
        }
    }

    // ---- audit ----------------------------------------------------------------

    private Object audit(Http.Request r) {
        // Clamped to at least 1, as elsewhere.
        int page = Math.max(1, r.intQuery("page", 1));
        String q = r.query("q", "");
        String where = q.isEmpty() ? "1 = 1" : "(actor_name LIKE ? OR action LIKE ? OR target LIKE ?)";
        // The same pattern fills all three LIKE placeholders; with no search there are no
        // parameters.
        Object[] params = q.isEmpty() ? new Object[0] : new Object[]{"%" + q + "%", "%" + q + "%", "%" + q + "%"};
        // The count gets only the search parameters; the row query gets them followed by LIMIT and
        // OFFSET.
        return db(c -> page(Sql.count(c, "SELECT COUNT(*) FROM audit_log WHERE " + where, params), page,
                Sql.query(c, "SELECT id, actor_name, source, action, target, details, created_at FROM audit_log"
                                + " WHERE " + where + " ORDER BY id DESC LIMIT ? OFFSET ?",
                        Api::row, with(Arrays.asList(params), PAGE, (page - 1) * PAGE))));
    }

    // ---- reasons --------------------------------------------------------------

    private Object addReason(Http.Request r) throws Exception {
        // The kind is parsed through Reasons.Kind.parse; an unknown kind answers 400.
        Reasons.Kind kind = Reasons.Kind.parse(r.required("kind", 8))
                .orElseThrow(() -> new Http.ApiError(400, "Unknown kind"));
        String name = r.required("name", 64);
        // No quotes, backslashes or angle brackets in a reason name.
        if (name.matches(".*[<>'\"\\\\].*")) {
            throw new Http.ApiError(400, "Reason names can't contain quotes, backslashes or < >");
        }
        String duration = r.text("duration");
        // Report and kick reasons may not carry a duration; for other kinds the duration must
        // parse.
        if (!duration.isEmpty() && (kind == Reasons.Kind.REPORT || kind == Reasons.Kind.KICK
                || Durations.parse(duration).isEmpty())) {
            throw new Http.ApiError(400, "That isn't a time I understand. Try 30m, 12h, 7d or perm.");
        }
        String description = r.text("description");
        // The duration is stored lower-cased, and empty fields as null; waits up to 10 seconds.
        core.reasons().add(kind, name, duration.isEmpty() ? null : duration.toLowerCase(Locale.ROOT),
                description.isEmpty() ? null : description).get(10, TimeUnit.SECONDS);
        // The audit entry names the kind and reason, with the duration as details.
        core.audit().record(actor(r), "reasons.add",
                kind.name().toLowerCase(Locale.ROOT) + ": " + name, duration);
        return null;
    }

    private Object removeReason(Http.Request r) throws Exception {
        // The kind and name come from the path.
        Reasons.Kind kind = Reasons.Kind.parse(r.param("kind"))
                .orElseThrow(() -> new Http.ApiError(400, "Unknown kind"));
        // The store answers false when no such reason exists, which becomes a 404.
        if (!core.reasons().remove(kind, r.param("name")).get(10, TimeUnit.SECONDS)) {
            throw new Http.ApiError(404, "No such reason");
        }
        core.audit().record(actor(r), "reasons.remove",
                kind.name().toLowerCase(Locale.ROOT) + ": " + r.param("name"), null);
        return null;
    }

    // ---- chat filter ----------------------------------------------------------

    private Object addFilter(Http.Request r) throws Exception {
        // Only "flag", in any case, selects FLAG; any other value, including empty, blocks.
        ChatFilterModule.Action action = r.text("action").equalsIgnoreCase("flag")
                ? ChatFilterModule.Action.FLAG : ChatFilterModule.Action.BLOCK;
        // The module answers with a message key when the pattern is refused, or empty when it was
        // added.
        Optional<String> problem = module("chat-filter", ChatFilterModule.class)
                .add(actor(r), r.required("pattern", 255), r.flag("regex"), action)
                .get(10, TimeUnit.SECONDS);
        if (problem.isPresent()) {
            // The problem is a message key, filled in with the pattern.
            throw new Http.ApiError(400, plain(problem.get(), "pattern", r.text("pattern")));
        }
        return null;
    }

    // ---- system ---------------------------------------------------------------

    private Object system(Http.Request r) {
        // A status snapshot for admins: version, schema, database round trip, modules, servers,
        // maintenance and live viewers.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", QuavonexCore.VERSION);
        out.put("schema", core.schemaVersion());
        // The database round-trip time as reported by the database's ping.
        out.put("database_ms", core.database().ping());

        Map<String, String> modules = new LinkedHashMap<>();
        // Each module's state by id, the same shape me sends.
        core.modules().states().forEach((id, state) -> modules.put(id, state.name()));
        out.put("modules", modules);

        List<Map<String, Object>> servers = new ArrayList<>();
        // Built the same way as the server list on the dashboard, sorted by name.
        core.proxy().getAllServers().stream()
                .sorted(Comparator.comparing(s -> s.getServerInfo().getName()))
                .forEach(s -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    String name = s.getServerInfo().getName();
                    m.put("name", name);
                    m.put("players", s.getPlayersConnected().size());
                    m.put("companion", core.chatGuard().companion(name)
                            .map(c -> c.platform() + " " + c.version()).orElse(null));
                    m.put("linked", core.chatGuard().link().linked(name));
                    m.put("link_seen", core.chatGuard().link().lastSeen(name));
                    servers.add(m);
                });
        out.put("servers", servers);

        Map<String, Object> maintenance = new LinkedHashMap<>();
        // available tells the page whether the maintenance module is on at all, apart from whether
        // maintenance is enabled.
        Optional<MaintenanceModule> module = core.modules().get("maintenance", MaintenanceModule.class);
        maintenance.put("available", module.isPresent());
        maintenance.put("enabled", module.map(MaintenanceModule::isEnabled).orElse(false));
        // An empty set stands in for the allowed names when the module is off, so the key is
        // always a list.
        maintenance.put("allowed", module.map(MaintenanceModule::allowedNames).orElse(new TreeSet<>()));
        out.put("maintenance", maintenance);

        // The number of open event streams reported by the Sse hub.
        out.put("panel_viewers", sse.connected());
        return out;
    }
}
