package tech.quavonex.core.module.tasks;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Times;

/**
 * Tasks handed to a staff member.
 *
 * <p>A task is assigned, then it moves - in progress, then finished - and the
 * people it is about are told of the moves. Comments can be left on a task.
 *
 * <p><b>Who may use it.</b> Permission {@code shottycore.staff.manage} marks a team
 * manager, who may move any task to any status. Anyone else may see the tasks they
 * are working or that they themselves created; the assignee may move their own task
 * along, but only a manager cancels one.
 *
 * <p>The assignee is stored as a name and a UUID, so a task works whether or not
 * they are online.
 *
 * <p><b>Storage.</b> {@code staff_tasks} and {@code staff_task_comments}.
 *
 * <p><b>In-game.</b> {@code /tasks} lists what is open for the caller - status,
 * title, who set it, when it is due. {@code /tasks done <id>} and
 * {@code /tasks start <id>} move a task. On join, a staff member is told how many
 * tasks are still open for them.
 *
 * <p>A change is published on the staff bus as {@code task.new} or
 * {@code task.update}.
 */
public final class TasksModule extends AbstractModule {

    /**
     * Holders may move any task to any status, including cancelling it.
     */
    public static final String MANAGE = "shottycore.staff.manage";
    /**
     * Gates the in-game command and the join reminder.
     */
    public static final String USE = "shottycore.panel";

    /** Columns of {@code staff_tasks}, in {@link #map(ResultSet)} order. */
    public static final String COLUMNS = "id, title, details, status, assignee_uuid,"
            + " assignee_name, created_by_uuid, created_by_name, due_at, created_at,"
            + " updated_at, finished_at";

    /** How long a title may be. */
    public static final int TITLE_MAX = 120;
    /**
     * Longer text is cut to this length by clean, not refused.
     */
    public static final int DETAILS_MAX = 4_000;
    public static final int COMMENT_MAX = 2_000;

    /** Where a task stands. */
    public enum Status {
        ASSIGNED,
        IN_PROGRESS,
        FINISHED,
        CANCELLED;

        /** Still to be done - the states that appear in the in-game list and alerts. */
        public boolean open() {
            // Keep in step with the IN list in openFor.
            return this == ASSIGNED || this == IN_PROGRESS;
        }

        /** Lenient about case, dashes and spaces; empty when nothing matches. */
        public static Optional<Status> parse(String text) {
            // "in progress", "In-Progress" and "IN_PROGRESS" all give IN_PROGRESS. A null text
            // throws NullPointerException, which is caught and turned into an empty result.
            try {
                return Optional.of(Status.valueOf(
                        text.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_')));
            } catch (IllegalArgumentException | NullPointerException e) {
                return Optional.empty();
            }
        }

        /**
         * Lower-case words used inside player-facing messages.
         */
        public String label() {
            return switch (this) {
                case ASSIGNED -> "assigned";
                case IN_PROGRESS -> "in progress";
                case FINISHED -> "finished";
                case CANCELLED -> "cancelled";
            };
        }
    }

    /**
     * One row of {@code staff_tasks}.
     *
     * <p>UUIDs are kept as the strings the database holds, not {@link UUID}.
     */
    public record Task(long id, String title, String details, Status status,
                       String assigneeUuid, String assigneeName,
                       String createdByUuid, String createdByName,
                       Long dueAt, long createdAt, long updatedAt, Long finishedAt) {

        /** The one this was assigned to - the only one, besides a manager, who may move it on. */
        public boolean isFor(UUID who) {
            // This compares against UUID.toString(), so a stored UUID written in another case or
            // form never matches.
            return who != null && who.toString().equals(assigneeUuid);
        }

        /** The one who created it. */
        public boolean isBy(UUID who) {
            return who != null && who.toString().equals(createdByUuid);
        }
    }

    /** Map one row of {@link #COLUMNS}. */
    public static Task map(ResultSet rs) throws SQLException {
        return new Task(rs.getLong("id"),
                rs.getString("title"), rs.getString("details"),
                Status.valueOf(rs.getString("status")),
                rs.getString("assignee_uuid"), rs.getString("assignee_name"),
                rs.getString("created_by_uuid"), rs.getString("created_by_name"),
                Sql.nullableLong(rs, "due_at"), rs.getLong("created_at"),
                rs.getLong("updated_at"), Sql.nullableLong(rs, "finished_at"));
    }

    /** The result every write returns: the task, or why nothing happened. */
    public record Result(Task task, String problem) {

        public boolean ok() {
            return problem == null;
        }

        static Result of(Task t) {
            return new Result(t, null);
        }

        static Result refused(String why) {
            return new Result(null, why);
        }
    }

    public TasksModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "staff-tasks";
    }

    @Override
    public boolean onByDefault() {
        return true;
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        listen(this);
        // Tab completion offers nothing for either alias.
        command(StaffCommand.of(core, USE, "tasks", this::command, (s, a) -> List.of()),
                "tasks", "mytasks");
    }

    // --- Who sees what -----------------------------------------------------

    /**
     * Does this actor see this task at all. A manager sees every one; anyone else
     * sees only the ones that are theirs, to do or to have set.
     */
    public static boolean maySee(Task t, UUID who, boolean manager) {
        // With a null UUID, neither isFor nor isBy matches, so only a manager sees the task.
        return manager || t.isFor(who) || t.isBy(who);
    }

    /**
     * Why {@code who} may not move this task to {@code next} - or {@code null} if
     * they may.
     *
     * <ul>
     *   <li>a manager may, to anything;</li>
     *   <li>the assignee may move it, but only a manager cancels - a person who
     *       wants it gone adds a comment saying so;</li>
     *   <li>anyone else may not at all;</li>
     *   <li>putting back what it already is is not a change and is refused as such
     *       rather than written as one.</li>
     * </ul>
     */
    public static String statusProblem(Task t, Status next, UUID who, boolean manager) {
        // This check comes before the manager check, so even a manager gets a refusal rather than
        // a write that changes nothing.
        if (t.status() == next) {
            return "It is already " + next.label() + ".";
        }
        if (manager) {
            return null;
        }
        // A null caller UUID never matches, so only a manager gets past this point without one.
        if (!t.isFor(who)) {
            return "Only " + t.assigneeName() + " or a team manager can change this task.";
        }
        if (next == Status.CANCELLED) {
            return "Only a team manager can cancel a task. Write a note on it if it should not be done.";
        }
        // A non-manager assignee cannot revive a cancelled task. Cancelled to cancelled never gets
        // here, because the first check catches it.
        if (t.status() == Status.CANCELLED) {
            return "This task was cancelled.";
        }
        return null;
    }

    // --- Read --------------------------------------------------------------

    /** One task - what the status, comment, edit and delete paths check before acting. */
    public CompletableFuture<Optional<Task>> find(long id) {
        return core.database().one(
                "SELECT " + COLUMNS + " FROM staff_tasks WHERE id = ?", TasksModule::map, id);
    }

    // --- Write ---------------------------------------------------------------

    /**
     * Assign a task to {@code assignee}. {@code dueAt} may be {@code null} - some work
     * has no date. Blank details are stored as no details.
     *
     * @return the stored task, or why nothing happened - a blank title
     */
    public CompletableFuture<Result> create(Actor by, Target assignee, String title,
                                             String details, Long dueAt) {
        // Cleaned first, so a title of only spaces is refused.
        String t = clean(title, TITLE_MAX);
        String d = clean(details, DETAILS_MAX);
        if (t.isEmpty()) {
            return CompletableFuture.completedFuture(Result.refused("Give the task a title."));
        }
        // One timestamp for created_at and updated_at, so a new task has equal values.
        long now = System.currentTimeMillis();
        return core.database().insert(
                "INSERT INTO staff_tasks (title, details, status, assignee_uuid, assignee_name,"
                        + " created_by_uuid, created_by_name, due_at, created_at, updated_at)\n"
                        + "VALUES (?, ?, 'ASSIGNED', ?, ?, ?, ?, ?, ?, ?)",
                t, d.isEmpty() ? null : d,
                assignee.uuid(), assignee.name(),
                by.uuidString(), by.name(),
                dueAt, now, now).thenCompose(this::find).thenApply(found -> {
                    // The insert result is used as the new id. If the row cannot be read back, the
                    // future completes exceptionally and nothing is audited, published or told.
                    Task task = found.orElseThrow();
                    core.audit().record(by, "task.create", assignee.name(), "#" + task.id() + " " + task.title());
                    changed("task.new", task);
                    tell(task, "tasks.new", by.name());
                    return Result.of(task);
                });
    }

    /**
     * Move a task on, checked against {@link #statusProblem(Task, Status, UUID,
     * boolean)}.
     *
     * @param manager whether the one asking is a team manager - decided by the
     *                caller
     */
    public CompletableFuture<Result> setStatus(Actor by, long id, Status next, boolean manager) {
        return find(id).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(Result.refused("There is no task #" + id + "."));
            }
            Task t = found.get();
            String problem = statusProblem(t, next, by.uuid(), manager);
            if (problem != null) {
                return CompletableFuture.completedFuture(Result.refused(problem));
            }
            long now = System.currentTimeMillis();
            return core.database().update(
                    "UPDATE staff_tasks SET status = ?, updated_at = ?, finished_at = ? WHERE id = ?",
                    next, now, next == Status.FINISHED ? now : null, id)
                    .thenCompose(n -> find(id)).thenApply(after -> {
                        Task task = after.orElseThrow();
                        core.audit().record(by, "task.status", task.assigneeName(), "#" + id + " " + next.label());
                        changed("task.update", task);
                        // Told to the one who set it, except when the one who set
                        // it did the finishing.
                        if (next == Status.FINISHED && !task.isBy(by.uuid())) {
                            tellCreator(task, "tasks.finished", by.name());
                        }
                        // Told to whoever it is for, except when that is who did it.
                        // Cancelled, and back to life either way.
                        if (!task.isFor(by.uuid()) && (next == Status.CANCELLED
                                || t.status() == Status.CANCELLED || t.status() == Status.FINISHED)) {
                            tell(task, next == Status.CANCELLED ? "tasks.cancelled" : "tasks.reopened", by.name());
                        }
                        return Result.of(task);
                    });
        });
    }

    /**
     * Change what a task says it is - title, details, who it is for, when it is due.
     *
     * <p>A {@code null} title, details or assignee keeps what the task has. Blank
     * details are stored as none. The due date is written only when {@code setDue}
     * is set, and then {@code null} clears it.
     * Status is not an edit, it is {@link #setStatus(Actor, long, Status, boolean)}.
     */
    public CompletableFuture<Result> edit(Actor by, long id, String title, String details,
                                           Target assignee, boolean setDue, Long dueAt) {
        return find(id).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(Result.refused("There is no task #" + id + "."));
            }
            Task t = found.get();
            String newTitle = title == null ? t.title() : clean(title, TITLE_MAX);
            if (newTitle.isEmpty()) {
                return CompletableFuture.completedFuture(Result.refused("Give the task a title."));
            }
            String newDetails = details == null ? t.details() : clean(details, DETAILS_MAX);
            // Re-assigning to the same UUID is not a move. The stored name is kept and no one is
            // notified.
            boolean moved = assignee != null && !t.isFor(assignee.uuid());
            return core.database().update(
                    "UPDATE staff_tasks SET title = ?, details = ?, assignee_uuid = ?, assignee_name = ?,"
                            + " due_at = ?, updated_at = ? WHERE id = ?",
                    newTitle, (newDetails == null || newDetails.isEmpty()) ? null : newDetails,
                    moved ? assignee.uuid() : t.assigneeUuid(),
                    moved ? assignee.name() : t.assigneeName(),
                    setDue ? dueAt : t.dueAt(),
                    System.currentTimeMillis(), id)
                    .thenCompose(n -> find(id)).thenApply(after -> {
                        Task task = after.orElseThrow();
                        core.audit().record(by, "task.edit", task.assigneeName(), "#" + id + " " + task.title());
                        changed("task.update", task);
                        // A task assigned elsewhere is a task that has arrived there.
                        if (moved && task.status().open()) {
                            tell(task, "tasks.new", by.name());
                        }
                        return Result.of(task);
                    });
        });
    }

    /**
     * Leave a note on a task. Allowed to a manager always and to whoever works or
     * created it, never to anyone else.
     */
    public CompletableFuture<Result> comment(Actor by, long id, String message, boolean manager) {
        String text = clean(message, COMMENT_MAX);
        if (text.isEmpty()) {
            return CompletableFuture.completedFuture(Result.refused("Write something first."));
        }
        return find(id).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(Result.refused("There is no task #" + id + "."));
            }
            Task t = found.get();
            if (!maySee(t, by.uuid(), manager)) {
                return CompletableFuture.completedFuture(Result.refused("That task is not yours."));
            }
            long now = System.currentTimeMillis();
            return core.database().async(c -> {
                Sql.insert(c, "INSERT INTO staff_task_comments (task_id, author_uuid, author_name, message, created_at)"
                        + " VALUES (?, ?, ?, ?, ?)", id, by.uuidString(), by.name(), text, now);
                Sql.update(c, "UPDATE staff_tasks SET updated_at = ? WHERE id = ?", now, id);
                return null;
            }).thenApply(x -> {
                // The task published and returned is the one read before the comment, so its
                // updatedAt is the old value.
                changed("task.update", t);
                // The assignee is told, or the creator when the assignee wrote it.
                if (!t.isFor(by.uuid())) {
                    tell(t, "tasks.note", by.name());
                } else {
                    tellCreator(t, "tasks.note", by.name());
                }
                return Result.of(t);
            });
        });
    }

    /** Delete a task and the comments on it. Permission is left to the caller. */
    public CompletableFuture<Result> delete(Actor by, long id) {
        return find(id).thenCompose(found -> {
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(Result.refused("There is no task #" + id + "."));
            }
            Task t = found.get();
            return core.database().async(c -> {
                // Comments go first, so when both deletes succeed no comment remains for an id
                // that is gone.
                Sql.update(c, "DELETE FROM staff_task_comments WHERE task_id = ?", id);
                Sql.update(c, "DELETE FROM staff_tasks WHERE id = ?", id);
                return null;
            }).thenApply(x -> {
                core.audit().record(by, "task.delete", t.assigneeName(), "#" + id + " " + t.title());
                // A deletion is published as task.update, carrying the last state read before the
                // delete.
                changed("task.update", t);
                return Result.of(t);
            });
        });
    }

    // --- Events --------------------------------------------------------------

    /** Publish the change on the staff bus. */
    private void changed(String type, Task t) {
        core.bus().publish(type,
                "id", t.id(), "assignee", t.assigneeUuid(), "creator", t.createdByUuid(),
                "status", t.status().name());
    }

    /** Tell whoever the task is for. */
    private void tell(Task t, String key, String who) {
        send(t.assigneeUuid(), t, key, who);
    }

    /** Tell the one who created it, unless that is also who it is for. */
    private void tellCreator(Task t, String key, String who) {
        if (t.createdByUuid() != null && !t.createdByUuid().equals(t.assigneeUuid())) {
            send(t.createdByUuid(), t, key, who);
        }
    }

    private void send(String uuid, Task t, String key, String who) {
        try {
            // Only an online player is told. Nothing is queued for someone offline.
            core.proxy().getPlayer(UUID.fromString(uuid)).ifPresent(pl -> pl.sendMessage(core.lang()
                    .get(key, StaffCommand.p("id", t.id()), StaffCommand.p("title", t.title()),
                            StaffCommand.p("staff", who), StaffCommand.p("player", t.assigneeName()),
                            StaffCommand.p("url", panelUrl()))));
        } catch (IllegalArgumentException ignored) {
            // A malformed UUID in the row: there is no one to tell.
        }
    }

    /** Link to the tasks page of the web panel, for a notification to point at. */
    private String panelUrl() {
        // Trailing slashes are stripped so the join never doubles one. A value ending in two
        // slashes loses both before "/#/tasks" is added.
        return core.config().string("web-panel.public-url", "https://staff.example.com")
                .replaceAll("/+$", "") + "/#/tasks";
    }

    /** Trim and bound a free-text field. */
    static String clean(String text, int max) {
        // null becomes "", so create and comment refuse a missing title or message the same way as
        // a blank one.
        if (text == null) {
            return "";
        }
        String t = text.strip();
        // Length is counted after stripping and cut in UTF-16 units. A 130-character title keeps
        // its first 120.
        return t.length() > max ? t.substring(0, max) : t;
    }

    // --- In game -------------------------------------------------------------

    /** What is still to be done, soonest first - the in-game list and the join reminder. */
    private CompletableFuture<List<Task>> openFor(UUID who) {
        // The status list must match Status.open(), or the list and the reminder will disagree
        // with it.
        return core.database().query(
                "SELECT " + COLUMNS + " FROM staff_tasks WHERE assignee_uuid = ?"
                        + " AND status IN ('ASSIGNED', 'IN_PROGRESS')"
                        // Dated work before undated.
                        + " ORDER BY (due_at IS NULL), due_at, created_at LIMIT 20",
                TasksModule::map, who);
    }

    /** {@code /tasks} lists, {@code /tasks done <id>} moves one, {@code /tasks start <id>} picks one up. */
    private void command(CommandSource src, String label, String[] args) {
        if (!(src instanceof Player pl)) {
            src.sendMessage(core.lang().get("players-only"));
            return;
        }
        // Two or more arguments mean an action; anything after the id is ignored.
        if (args.length >= 2) {
            Status next = switch (args[0].toLowerCase(Locale.ROOT)) {
                case "start", "begin" -> Status.IN_PROGRESS;
                case "done", "finish", "finished" -> Status.FINISHED;
                // Cancelling is not offered in game.
                default -> throw new StaffCommand.Usage();
            };
            long id;
            try {
                // Every '#' is removed, so "#12" and "12" both work. An id that parses but does
                // not exist is refused by setStatus.
                id = Long.parseLong(args[1].replace("#", ""));
            } catch (NumberFormatException e) {
                throw new StaffCommand.Usage();
            }
            // The manager flag here comes only from the MANAGE permission.
            setStatus(Actor.of(src), id, next, src.hasPermission(MANAGE)).thenAccept(res ->
                    src.sendMessage(res.ok()
                            ? core.lang().get("tasks.moved", StaffCommand.p("id", id),
                                    StaffCommand.p("title", res.task().title()),
                                    StaffCommand.p("status", next.label()))
                            : core.lang().get("tasks.refused", StaffCommand.p("reason", res.problem()))));
            return;
        }
        // A verb without an id is a usage error. No arguments at all lists the tasks.
        if (args.length == 1) {
            throw new StaffCommand.Usage();
        }
        openFor(pl.getUniqueId()).thenAccept(tasks -> {
            if (tasks.isEmpty()) {
                src.sendMessage(core.lang().get("tasks.none"));
                return;
            }
            src.sendMessage(core.lang().get("tasks.header",
                    StaffCommand.p("count", tasks.size()), StaffCommand.p("url", panelUrl())));
            long now = System.currentTimeMillis();
            for (Task t : tasks) {
                // Overdue is said in words.
                String due = t.dueAt() == null ? ""
                        : (t.dueAt() < now ? "overdue since " : "due ") + Times.shortDate(t.dueAt());
                src.sendMessage(core.lang().get(
                        t.status() == Status.IN_PROGRESS ? "tasks.line-started" : "tasks.line",
                        StaffCommand.p("id", t.id()),
                        StaffCommand.p("title", t.title()),
                        StaffCommand.p("staff", t.createdByName()),
                        StaffCommand.p("due", due.isEmpty() ? "no date" : due)));
            }
        });
    }

    /**
     * On first connecting to the proxy, a staff member is told how many tasks are
     * still open for them.
     */
    @Subscribe
    public void onConnected(ServerPostConnectEvent event) {
        // A null previous server means the first server of this proxy session, so the reminder is
        // not repeated on server switches.
        if (event.getPreviousServer() != null) {
            return;
        }
        Player pl = event.getPlayer();
        if (!pl.hasPermission(USE)) {
            return;
        }
        openFor(pl.getUniqueId()).thenAccept(tasks -> {
            if (!tasks.isEmpty()) {
                pl.sendMessage(core.lang().get("tasks.waiting",
                        StaffCommand.p("count", tasks.size()), StaffCommand.p("url", panelUrl())));
            }
        });
    }
}
