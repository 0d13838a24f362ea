/*
 * Serves the staff panel's team roster, staff task routes and anti-cheat flag list as JSON-ready
 * maps and lists. The roster starts from the LuckPerms members who hold the staff permission, is
 * enriched from the players, staff_tasks, punishments and audit_log tables and from live proxy
 * state, and is then filtered and sorted by rank. Task lists and the flag list are paged straight
 * from the database, while single-task reads and every task change go through the tasks module,
 * with the caller's session identity and manager flag passed along. Blocking helpers turn the
 * module's futures and SQL work into direct results or HTTP errors.
 */
package tech.quavonex.core.web;

import com.velocitypowered.api.proxy.Player;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsAdmin;
import tech.quavonex.core.hook.LuckPermsHook;
import tech.quavonex.core.module.tasks.TasksModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Times;

/**
 * Staff: the team roster, the staff tasks and the anti-cheat flag list.
 *
 * The team is read from LuckPerms through the staff permission. Who may see
 * and change a task is decided by the tasks module; the routes here pass the
 * viewer through to it.
 */
final class TeamApi {
    /**
     * Rows per page for both the task list and the flag list; page 3 reads with LIMIT 25 OFFSET
     * 50.
     */
    private static final int PAGE = 25;

    private final QuavonexCore core;
    private final Http http;
    /**
     * Used to check which permissions the current session holds.
     */
    private final Sessions sessions;
    /**
     * Source of the two-step sign-in state shown to account managers.
     */
    private final Accounts accounts;

    TeamApi(QuavonexCore core, Http http, Sessions sessions, Accounts accounts) {
        this.core = core;
        this.http = http;
        this.sessions = sessions;
        this.accounts = accounts;
    }

    void register() {
        // Every signed-in moderator may see the roster.
        http.route("GET", "/api/team", null, this::team);

        http.route("GET", "/api/tasks", null, this::tasks);
        http.route("POST", "/api/tasks", "shottycore.staff.manage", this::create);
        http.route("GET", "/api/tasks/{id}", null, this::task);
        http.route("POST", "/api/tasks/{id}/status", null, this::status);
        http.route("POST", "/api/tasks/{id}/comment", null, this::comment);
        http.route("POST", "/api/tasks/{id}/edit", "shottycore.staff.manage", this::edit);
        http.route("DELETE", "/api/tasks/{id}", "shottycore.staff.manage", this::delete);

        // Anti-cheat flags, for anyone who may read player history.
        http.route("GET", "/api/anticheat", "shottycore.history", this::flags);
    }

    /**
     * Decides the task scope, the extra roster columns, and the manager flag handed to the tasks
     * module.
     */
    private boolean manager(Http.Request r) {
        return sessions.has(r.session, "shottycore.staff.manage");
    }

    /**
     * Every module call is recorded against the signed-in panel user, built from the session's
     * UUID and name.
     */
    private Actor actor(Http.Request r) {
        return Actor.panel(r.session.uuid(), r.session.name());
    }

    /**
     * Looked up on every request, so a module turned off in config answers 409 from the next call
     * on.
     */
    private TasksModule module() {
        return core.modules().get("staff-tasks", TasksModule.class)
                .orElseThrow(() -> new Http.ApiError(409,
                        "The \"staff-tasks\" module is turned off in config.yml"));
    }

    /**
     * Opens one connection per call and closes it on exit; an SQLException is rethrown unchecked,
     * so lambdas passed here need not declare it.
     */
    private <T> T db(Database.SqlWork<T> work) {
        try (Connection c = core.database().connection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks for at most ten seconds; a slower future makes get throw a TimeoutException, which
     * propagates to the route.
     */
    private static <T> T wait(CompletableFuture<T> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    /** The permission that marks a team member, falling back to the staff-list permission. */
    private String staffPermission() {
        var cfg = core.config();
        // A blank or missing staff-team.permission falls back to
        // player-data.staff-list-permission, and to shottycore.staffchat when that is unset too.
        String mine = cfg.string("staff-team.permission", "");
        return mine.isBlank() ? cfg.string("player-data.staff-list-permission", "shottycore.staffchat") : mine;
    }

    /**
     * Everyone on the team with when they were seen, where they are now and
     * their playtime. Open task counts show only to managers or to the member
     * themselves; punishment counts and the last panel sign-in only to managers.
     */
    private List<Map<String, Object>> members(Http.Request r) {
        // Without LuckPerms the list starts empty, so the steps below have nothing to enrich.
        List<Map<String, Object>> members = core.hasLuckPerms()
                ? LuckPermsAdmin.staff(staffPermission()) : new ArrayList<>();
        boolean manage = manager(r);
        String me = r.session.uuid().toString();
        // Lower bound for the punishment counts: thirty days before now, in epoch milliseconds.
        long month = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
        db(c -> {
            Map<String, Map<String, Object>> players = new HashMap<>();
            // With no members the IN query is skipped, since an empty IN list would not be valid
            // SQL.
            if (!members.isEmpty()) {
                List<Object> ids = new ArrayList<>();
                for (var m : members) {
                    ids.add(m.get("uuid"));
                }
                // One placeholder per member, so three members give "?, ?, ?" and the UUIDs are
                // bound as parameters rather than pasted into the SQL.
                String marks = String.join(", ", Collections.nCopies(ids.size(), "?"));
                for (var row : Sql.query(c, "SELECT uuid, name, first_seen, last_seen, last_server, playtime_ms FROM players"
                        + " WHERE uuid IN (" + marks + ")", Api::row, ids.toArray())) {
                    // Keyed by the string form so that the per-member lookup below, which also
                    // uses String.valueOf, finds the row.
                    players.put(String.valueOf(row.get("uuid")), row);
                }
            }
            // Counts open tasks for every assignee; only the ones allowed for this viewer are
            // copied onto members.
            Map<String, Long> open = counts(c, "SELECT assignee_uuid, COUNT(*) FROM staff_tasks"
                    + " WHERE status IN ('ASSIGNED', 'IN_PROGRESS') GROUP BY assignee_uuid");
            // Punishment counts and last sign-in times are queried only for managers; everyone
            // else gets empty maps and no extra queries.
            Map<String, Long> punished = manage ? counts(c, "SELECT staff_uuid, COUNT(*) FROM punishments"
                    + " WHERE created_at > ? AND staff_uuid IS NOT NULL GROUP BY staff_uuid", month) : Map.of();
            // Read through counts, so the value is the latest panel.login time for each actor.
            Map<String, Long> signedIn = manage ? counts(c, "SELECT actor_uuid, MAX(created_at) FROM audit_log"
                    + " WHERE action = 'panel.login' AND actor_uuid IS NOT NULL GROUP BY actor_uuid") : Map.of();
            for (var m : members) {
                String uuid = String.valueOf(m.get("uuid"));
                var known = players.get(uuid);
                Optional<Player> online = Optional.empty();
                try {
                    online = core.proxy().getPlayer(UUID.fromString(uuid));
                } catch (IllegalArgumentException ignored) {
                }
                // The name comes from the online player first, then the stored players row, then
                // LuckPerms.
                m.put("name", online.map(Player::getUsername)
                        .orElseGet(() -> known != null ? String.valueOf(known.get("name"))
                                : LuckPermsAdmin.nameOf(UUID.fromString(uuid))));
                // Null when the member is offline or not connected to a server.
                m.put("server", online.flatMap(Player::getCurrentServer)
                        .map(s -> s.getServerInfo().getName()).orElse(null));
                m.put("staff_mode", online.isPresent() && core.staffMode().contains(online.get().getUniqueId()));
                m.put("first_seen", known == null ? null : known.get("first_seen"));
                m.put("last_seen", known == null ? null : known.get("last_seen"));
                m.put("playtime_ms", known == null ? null : known.get("playtime_ms"));
                // A non-manager sees their own open-task count and nobody else's.
                if (manage || uuid.equals(me)) {
                    m.put("open_tasks", open.getOrDefault(uuid, 0L));
                }
                if (manage) {
                    m.put("punishments_30d", punished.getOrDefault(uuid, 0L));
                    // Null when the member has never signed in to the panel.
                    m.put("last_panel", signedIn.get(uuid));
                }
            }
            return null;
        });
        /*
         * Two-step sign-in state, only for those who may manage accounts.
         * If it cannot be read, the roster is returned without it.
         */
        if (sessions.has(r.session, "shottycore.accounts")) {
            // A database error here is only logged, so the roster is still returned, just without
            // the signin field.
            try {
                List<Object> ids = new ArrayList<>();
                for (var m : members) {
                    ids.add(m.get("uuid"));
                }
                var states = accounts.states(ids);
                for (var m : members) {
                    // Members with no stored state read as "none".
                    m.put("signin", states.getOrDefault(String.valueOf(m.get("uuid")), "none"));
                }
            } catch (SQLException e) {
                core.logger().warn("Could not read the staff sign-ins: {}", e.toString());
            }
        }
        // Members whose name could not be found are left out.
        members.removeIf(m -> m.get("name") == null);
        // Sorting happens after the null-name entries are dropped, so byRank compares only named
        // members.
        members.sort(byRank());
        return members;
    }

    /**
     * Maps the first column, read as a string, to the second, read as a long; the GROUP BY queries
     * give one row per key.
     */
    private static Map<String, Long> counts(Connection c, String sql, Object... params) throws SQLException {
        Map<String, Long> out = new HashMap<>();
        for (Object[] row : Sql.query(c, sql, rs -> new Object[] {rs.getString(1), rs.getLong(2)}, params)) {
            out.put((String) row[0], (Long) row[1]);
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // The team
    // -------------------------------------------------------------------------

    private Object team(Http.Request r) {
        // The boolean flags tell the page which sections and controls to offer this viewer.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("luckperms", core.hasLuckPerms());
        out.put("manage", manager(r));
        out.put("accounts", sessions.has(r.session, "shottycore.accounts"));
        out.put("tasks", core.modules().get("staff-tasks", TasksModule.class).isPresent());
        try {
            out.put("members", core.hasLuckPerms() ? members(r) : List.of());
        } catch (LuckPermsAdmin.Refused e) {
            throw new Http.ApiError(503, e.getMessage());
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Tasks
    // -------------------------------------------------------------------------

    private static Map<String, Object> json(TasksModule.Task t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id());
        m.put("title", t.title());
        m.put("details", t.details());
        m.put("status", t.status().name());
        m.put("assignee_uuid", t.assigneeUuid());
        m.put("assignee_name", t.assigneeName());
        m.put("created_by_uuid", t.createdByUuid());
        m.put("created_by_name", t.createdByName());
        m.put("due_at", t.dueAt());
        m.put("created_at", t.createdAt());
        m.put("updated_at", t.updatedAt());
        m.put("finished_at", t.finishedAt());
        return m;
    }

    private Object tasks(Http.Request r) {
        // Called only for its check, so a disabled tasks module answers 409 before any query runs.
        module();
        boolean manage = manager(r);
        // Only managers can widen the list to every task; anyone else always gets their own,
        // whatever the scope value.
        boolean all = manage && r.query("scope", "mine").equals("all");
        String state = r.query("state", "open");
        int page = Math.max(1, r.intQuery("page", 1));

        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (!all) {
            where.add("assignee_uuid = ?");
            params.add(r.session.uuid());
        }
        // "done" selects finished and cancelled tasks, "all" adds no status filter, and any other
        // value, unknown ones included, selects open tasks.
        switch (state) {
            case "done" -> where.add("status IN ('FINISHED', 'CANCELLED')");
            case "all" -> {
            }
            default -> where.add("status IN ('ASSIGNED', 'IN_PROGRESS')");
        }
        // The always-true clause keeps "WHERE" valid when a manager lists all tasks in every
        // state.
        String clause = where.isEmpty() ? "1 = 1" : String.join(" AND ", where);

        return db(c -> {
            long total = Sql.count(c, "SELECT COUNT(*) FROM staff_tasks WHERE " + clause, params.toArray());
            // A copy, so the count query above keeps its parameters without LIMIT and OFFSET.
            List<Object> paged = new ArrayList<>(params);
            paged.add(PAGE);
            paged.add((page - 1) * PAGE);
            // Only the literal "open" gets due-date order: tasks with a due date come first,
            // soonest first, then the newest undated ones. Every other state, even an unknown
            // value filtered as open, sorts by last update.
            String order = state.equals("open") ? "(due_at IS NULL), due_at, created_at DESC" : "updated_at DESC";
            List<Map<String, Object>> rows = new ArrayList<>();
            for (TasksModule.Task t : Sql.query(c,
                    "SELECT id, title, details, status, assignee_uuid, assignee_name, created_by_uuid,"
                            + " created_by_name, due_at, created_at, updated_at, finished_at FROM staff_tasks"
                            + " WHERE " + clause + " ORDER BY " + order + " LIMIT ? OFFSET ?",
                    TasksModule::map, paged.toArray())) {
                Map<String, Object> m = json(t);
                // One extra count query per row, so a full page runs up to 25 more queries.
                m.put("comments", Sql.count(c, "SELECT COUNT(*) FROM staff_task_comments WHERE task_id = ?", t.id()));
                rows.add(m);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("total", total);
            out.put("page", page);
            // Ceiling division with a floor of one: 0 rows give 1 page, 25 give 1, 26 give 2.
            out.put("pages", Math.max(1L, (total + PAGE - 1) / PAGE));
            out.put("rows", rows);
            out.put("manage", manage);
            return out;
        });
    }

    private TasksModule.Task visible(Http.Request r, long id) throws Exception {
        TasksModule.Task t = wait(module().find(id)).orElseThrow(() -> new Http.ApiError(404, "No such task"));
        // A task the viewer may not see answers the same 404 as a missing one, so it does not
        // reveal that the task exists.
        if (!TasksModule.maySee(t, r.session.uuid(), manager(r))) {
            throw new Http.ApiError(404, "No such task");
        }
        return t;
    }

    private Object task(Http.Request r) throws Exception {
        TasksModule.Task t = visible(r, r.longParam("id"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("task", json(t));
        out.put("comments", db(c -> Sql.query(c,
                "SELECT id, author_uuid, author_name, message, created_at FROM staff_task_comments"
                        + " WHERE task_id = ? ORDER BY created_at, id", Api::row, t.id())));
        out.put("manage", manager(r));
        out.put("mine", t.isFor(r.session.uuid()));
        return out;
    }

    /** Turn an assignee UUID or name into a player, or refuse with a human reason. */
    private Target assignee(String who) throws Exception {
        Optional<Target> found;
        try {
            // The text is tried as a UUID first; parsing fails for anything else, and it is then
            // looked up as a name.
            found = wait(core.lookup().find(UUID.fromString(who)));
        } catch (IllegalArgumentException notAnId) {
            // Longer than any player name, so it is refused without a lookup.
            if (who.length() > 16) {
                throw new Http.ApiError(400, "That is not a player name");
            }
            found = wait(core.lookup().find(who));
        }
        Target t = found.orElseThrow(() -> new Http.ApiError(404,
                "No player with that name has joined the network"));
        /*
         * Someone without panel access would never see the task. Only
         * checked when LuckPerms is present.
         */
        if (core.hasLuckPerms() && !wait(LuckPermsHook.hasPermission(t.uuid(), "shottycore.panel"))) {
            throw new Http.ApiError(400, t.name() + " has no access to the staff panel,"
                    + " so they would never see the task");
        }
        return t;
    }

    /** The date the moderator picked reads as the end of that day. */
    private static Long due(String text) {
        // An empty date means no due date.
        if (text.isEmpty()) {
            return null;
        }
        try {
            // The day after the picked date, at midnight in the server zone, minus one second:
            // 2026-12-24 becomes 23:59:59 on the 24th.
            return LocalDate.parse(text).plusDays(1)
                    .atStartOfDay(Times.zoneId()).toInstant().toEpochMilli() - 1000;
        } catch (DateTimeParseException e) {
            throw new Http.ApiError(400, "The date should look like 2026-12-24");
        }
    }

    private Object done(TasksModule.Result res) {
        // A module refusal becomes a 409 carrying the module's own reason.
        if (!res.ok()) {
            throw new Http.ApiError(409, res.problem());
        }
        return json(res.task());
    }

    private Object create(Http.Request r) throws Exception {
        // The title, details, assignee and due date are all checked before the module is asked to
        // create anything.
        String title = r.required("title", TasksModule.TITLE_MAX);
        String details = r.text("details");
        if (details.length() > TasksModule.DETAILS_MAX) {
            throw new Http.ApiError(400, "The description is too long");
        }
        return done(wait(module().create(actor(r), assignee(r.required("assignee", 36)),
                title, details, due(r.text("due")))));
    }

    private Object status(Http.Request r) throws Exception {
        long id = r.longParam("id");
        // Run only for its visibility check, so hidden tasks answer 404 before the status is
        // parsed.
        visible(r, id);
        TasksModule.Status next = TasksModule.Status.parse(r.required("status", 16))
                .orElseThrow(() -> new Http.ApiError(400, "Unknown status"));
        // The manager flag is passed on so the module can decide which transitions this viewer may
        // make.
        return done(wait(module().setStatus(actor(r), id, next, manager(r))));
    }

    private Object comment(Http.Request r) throws Exception {
        long id = r.longParam("id");
        visible(r, id);
        return done(wait(module().comment(actor(r), id, r.required("message", TasksModule.COMMENT_MAX), manager(r))));
    }

    private Object edit(Http.Request r) throws Exception {
        long id = r.longParam("id");
        var body = r.body();
        // A field missing from the body stays null, which the module is handed as the value to
        // leave unchanged; a title that is present must still pass the required check.
        String title = body.has("title") ? r.required("title", TasksModule.TITLE_MAX) : null;
        String details = body.has("details") ? r.text("details") : null;
        if (details != null && details.length() > TasksModule.DETAILS_MAX) {
            throw new Http.ApiError(400, "The description is too long");
        }
        // An empty assignee is treated the same as no assignee field.
        Target to = body.has("assignee") && !r.text("assignee").isEmpty()
                ? assignee(r.text("assignee")) : null;
        // Tells "clear the due date" (due present but empty, giving null) apart from "leave it as
        // is" (no due field).
        boolean setDue = body.has("due");
        return done(wait(module().edit(actor(r), id, title, details, to,
                setDue, setDue ? due(r.text("due")) : null)));
    }

    private Object delete(Http.Request r) throws Exception {
        // The route needs the manage permission, so no visibility check runs first; a success
        // returns an empty body.
        done(wait(module().delete(actor(r), r.longParam("id"))));
        return null;
    }

    // -------------------------------------------------------------------------
    // Anti-cheat
    // -------------------------------------------------------------------------

    private Object flags(Http.Request r) {
        int page = Math.max(1, r.intQuery("page", 1));
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String player = r.query("player", "");
        String server = r.query("server", "");
        String check = r.query("check", "");
        // Each filter that is given is an exact match, and together they are joined with AND.
        if (!player.isEmpty()) {
            where.add("name = ?");
            params.add(player);
        }
        if (!server.isEmpty()) {
            where.add("server = ?");
            params.add(server);
        }
        if (!check.isEmpty()) {
            where.add("check_name = ?");
            params.add(check);
        }
        String clause = where.isEmpty() ? "1 = 1" : String.join(" AND ", where);
        // Counting and paging follow the same pattern as the task list, with the same page size
        // and page count.
        return db(c -> {
            long total = Sql.count(c, "SELECT COUNT(*) FROM anticheat_flags WHERE " + clause, params.toArray());
            List<Object> paged = new ArrayList<>(params);
            paged.add(PAGE);
            paged.add((page - 1) * PAGE);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("total", total);
            out.put("page", page);
            out.put("pages", Math.max(1L, (total + PAGE - 1) / PAGE));
            // The id breaks ties between equal last_at values, so rows do not shift between pages.
            out.put("rows", Sql.query(c,
                    "SELECT id, uuid, name, source, check_name, violations, alerts, details, server, created_at, last_at"
                            + " FROM anticheat_flags WHERE " + clause + " ORDER BY last_at DESC, id DESC LIMIT ? OFFSET ?",
                    Api::row, paged.toArray()));
            return out;
        });
    }

    /** The higher on the ladder, the earlier on the list, names breaking ties. */
    static Comparator<Map<String, Object>> byRank() {
        // Every member map must carry a numeric weight; higher weights come first, and equal
        // weights fall back to the name, compared without regard to case.
        Comparator<Map<String, Object>> weight = Comparator.comparingInt(
                m -> ((Number) m.get("weight")).intValue());
        return weight.reversed().thenComparing(
                m -> String.valueOf(m.get("name")), String.CASE_INSENSITIVE_ORDER);
    }
}
