/*
 * Stores support tickets and their message threads in the tickets and ticket_messages tables and
 * drives them from chat commands. Each mutation (create, reply, claim, close) reads, checks and
 * writes on one connection inside core.database().async, then in a thenApply stage sends chat
 * notices, audit records and bus events. Only the success path reaches those stages, because
 * failures return a Result carrying just a lang key. Command handlers parse arguments, work out
 * whether the sender acts as staff, call these methods and echo the Result's key back to the
 * sender. Ticket status moves through the strings OPEN, CLAIMED and CLOSED, and onLogin turns the
 * two unread flags into delayed reminders.
 */
package tech.quavonex.core.module.tickets;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.util.Pager;
import tech.quavonex.core.util.Times;

/**
 * Player-to-staff support tickets. Players open a ticket with a subject, both sides exchange messages,
 * and unread state is tracked for the creator and for staff separately.
 *
 * <p>Commands:</p><ul>
 *   <li>{@code /ticket create <subject>} — open one ({@code max-open-per-player} cap)</li>
 *   <li>{@code /ticket list} / {@code view <id>} / {@code reply <id> <message>} / {@code close <id>}</li>
 *   <li>{@code /tickets [open|mine|all|claim <id>]} — the staff queue (perm-gated)</li>
 * </ul><p>Unread on BOTH sides ({@code creator_unread} / {@code staff_unread}): a reply marks the other
 * side unread, viewing clears it. Players hear when a staffer claims, replies, or closes. Staff actions are
 * gated by {@code shottycore.ticket.manage}.</p>
 */
public final class TicketsModule extends AbstractModule {

    /** One ticket. {@code closedAt} is null until closed. */
    public record Ticket(long id, String creatorUuid, String creatorName, String subject, String status,
                         String assignedUuid, String assignedName, long createdAt, long updatedAt,
                         Long closedAt, boolean creatorUnread, boolean staffUnread) {}

    /** One message in a ticket's thread. */
    public record Message(long id, long ticketId, String authorUuid, String authorName, boolean staff,
                          String message, long createdAt) {}

    /**
     * The column order here must match the positional indices in MAPPER (1 = id … 12 =
     * staff_unread); reordering or inserting a column silently shifts every field.
     */
    public static final String COLUMNS = "id, creator_uuid, creator_name, subject, status, assigned_uuid,"
            + " assigned_name, created_at, updated_at, closed_at, creator_unread, staff_unread";

    /**
     * closed_at is read by column label through Sql.nullableLong rather than rs.getLong(10), since
     * plain JDBC getLong yields 0 for SQL NULL and closedAt must stay null for unclosed tickets.
     */
    public static final Sql.RowMapper<Ticket> MAPPER = rs -> new Ticket(
            rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getString(6), rs.getString(7), rs.getLong(8), rs.getLong(9),
            Sql.nullableLong(rs, "closed_at"), rs.getBoolean(11), rs.getBoolean(12));

    /**
     * Positional like MAPPER, so it depends on the exact select list used in view (id, ticket_id,
     * author_uuid, author_name, staff, message, created_at).
     */
    public static final Sql.RowMapper<Message> MESSAGE_MAPPER = rs -> new Message(
            rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
            rs.getBoolean(5), rs.getString(6), rs.getLong(7));

    /** Outcome of a mutation. {@code key} is the lang key (payload placeholders vary by key). */
    public record Result(boolean ok, String key, Ticket ticket) {
        /**
         * A failed Result has a null ticket, so any caller that formats an id from it must guard,
         * as the create command does.
         */
        static Result fail(String key) { return new Result(false, key, null); }
    }

    /**
     * This one permission gates the /tickets queue, decides whether a /ticket sender acts as
     * staff, and selects who receives notifyStaff broadcasts.
     */
    public static final String MANAGE = "shottycore.ticket.manage";

    public TicketsModule(final QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "tickets";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        // Registers this instance for events, which is what makes onLogin fire.
        listen(this);
        // Only /ticket takes its permission from config; /tickets is always gated by MANAGE.
        String permission = core.config().string("tickets.permission", "");

        // Tab completion covers only the first argument and suggests just the canonical
        // subcommands; aliases such as new, open, read and r are accepted by the handler but never
        // suggested.
        command(StaffCommand.of(core, permission, "ticket", this::ticket,
                (src, args) -> args.length <= 1 ? StaffCommand.startingWith(args.length == 0 ? "" : args[0],
                        List.of("create", "list", "view", "reply", "close")) : List.of()),
                "ticket");
        command(StaffCommand.of(core, MANAGE, "tickets", this::tickets,
                (src, args) -> args.length <= 1 ? StaffCommand.startingWith(args.length == 0 ? "" : args[0],
                        List.of("open", "mine", "all", "claim")) : List.of()),
                "tickets");
    }

    // ===== brain =================================================================================

    /** Create a ticket for the creator; the subject is also stored as the first message. Off-thread. */
    public CompletableFuture<Result> create(final Actor creator, final String subject) {
        // The timestamp is taken on the calling thread before the async hop, so it records when
        // the command was issued.
        long now = System.currentTimeMillis();
        // Only the tickets.subject column is capped at 128 characters; the first message below
        // stores the untruncated subject, so a 200-character subject gives a 128-character row
        // subject and a 200-character first message.
        String subj = subject.length() > 128 ? subject.substring(0, 128) : subject;
        int max = core.config().integer("tickets.max-open-per-player", 3);
        return core.database().async(c -> {
            // OPEN and CLAIMED tickets both count toward the cap. With the default of 3, a player
            // holding three non-closed tickets gets ticket.too-many and nothing is inserted.
            long open = Sql.count(c, "SELECT COUNT(*) FROM tickets WHERE creator_uuid = ? AND status <> 'CLOSED'",
                    creator.uuidString());
            if (open >= max) return Result.fail("ticket.too-many");
            // The id returned by the insert keys both the first message and the reload below.
            long id = Sql.insert(c,
                    "INSERT INTO tickets (creator_uuid, creator_name, subject, status, created_at, updated_at)"
                            + " VALUES (?, ?, ?, 'OPEN', ?, ?)", creator.uuidString(), creator.name(), subj, now, now);
            Sql.insert(c,
                    "INSERT INTO ticket_messages (ticket_id, author_uuid, author_name, staff, message, created_at)"
                            + " VALUES (?, ?, ?, FALSE, ?, ?)", id, creator.uuidString(), creator.name(), subject, now);
            // The row is re-read so the Result carries the database's defaults (unread flags, null
            // assignee); orElseThrow relies on the row inserted just above on the same connection.
            return new Result(true, "ticket.created", Sql.one(c,
                    "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id).orElseThrow());
        }).thenApply(r -> {
            // The staff broadcast and the bus event both use the truncated subject.
            if (r.ok()) {
                core.notifyStaff(MANAGE, core.lang().get("ticket.staff-new",
                        StaffCommand.p("id", r.ticket().id()), StaffCommand.p("player", creator.name()),
                        StaffCommand.p("subject", subj)));
                core.bus().publish("ticket.new", "id", r.ticket().id(), "player", creator.name(), "subject", subj);
            }
            return r;
        });
    }

    /**
     * Append a message. A staff reply marks {@code creator_unread} and assigns the ticket to the staffer
     * if it is unassigned; a player reply marks {@code staff_unread}.
     * A player can only reply to THEIR ticket; any staffer can reply to any.
     */
    public CompletableFuture<Result> reply(final Actor author, final long id, final String message,
                                           final boolean asStaff) {
        long now = System.currentTimeMillis();
        return core.database().async(c -> {
            Optional<Ticket> t = Sql.one(c, "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id);
            if (t.isEmpty()) return Result.fail("ticket.not-found");
            // The ownership check applies only to non-staff replies; a staff reply may target any
            // ticket.
            if (!asStaff && !t.get().creatorUuid().equals(author.uuidString())) return Result.fail("ticket.not-yours");
            if (t.get().status().equals("CLOSED")) return Result.fail("ticket.is-closed");
            Sql.insert(c,
                    "INSERT INTO ticket_messages (ticket_id, author_uuid, author_name, staff, message, created_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?)", id, author.uuidString(), author.name(), asStaff, message, now);
            // On a staff reply the status moves OPEN to CLAIMED and leaves other statuses alone.
            // COALESCE keeps an existing assignee, so if staffer A holds the ticket and B replies,
            // A stays assigned, while an unassigned ticket becomes B's.
            if (asStaff) {
                Sql.update(c, "UPDATE tickets SET updated_at = ?, creator_unread = TRUE, staff_unread = FALSE,"
                                + "\n    status = IF(status = 'OPEN', 'CLAIMED', status),"
                                + "\n    assigned_uuid = COALESCE(assigned_uuid, ?), assigned_name = COALESCE(assigned_name, ?) WHERE id = ?",
                        now, author.uuidString(), author.name(), id);
            } else {
                // A player reply flags the ticket for staff and clears the creator's own flag,
                // because they just wrote in it.
                Sql.update(c, "UPDATE tickets SET updated_at = ?, staff_unread = TRUE, creator_unread = FALSE WHERE id = ?",
                        now, id);
            }
            return new Result(true, "ticket.replied", Sql.one(c,
                    "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id).orElseThrow());
        }).thenApply(r -> {
            if (!r.ok()) return r;
            Ticket t = r.ticket();
            if (asStaff) {
                // creator_unread was set TRUE in the transaction above; when the creator is online
                // this second, separate async update clears it again after the message is
                // delivered.
                core.proxy().getPlayer(UUID.fromString(t.creatorUuid())).ifPresent(pl -> {
                    pl.sendMessage(core.lang().get("ticket.reply-to-player", StaffCommand.p("id", id),
                            StaffCommand.p("staff", author.name()), StaffCommand.p("message", message)));
                    // they're reading it right now → it's seen, nothing to nag about on next join
                    core.database().update("UPDATE tickets SET creator_unread = FALSE WHERE id = ?", id);
                });
            } else {
                Component line = core.lang().get("ticket.reply-to-staff", StaffCommand.p("id", id),
                        StaffCommand.p("player", author.name()), StaffCommand.p("message", message));
                // A player reply goes only to the assigned staffer when that staffer is online; if
                // nobody is assigned, or the assignee is offline, every MANAGE holder is notified
                // instead.
                Optional<Player> assigned = t.assignedUuid() == null ? Optional.empty()
                        : core.proxy().getPlayer(UUID.fromString(t.assignedUuid()));
                if (assigned.isPresent()) assigned.get().sendMessage(line);
                else core.notifyStaff(MANAGE, line);
            }
            // Published for both staff and player replies; the staff field tells consumers which
            // side wrote.
            core.bus().publish("ticket.message", "id", id, "author", author.name(), "staff", asStaff, "message", message);
            return r;
        });
    }

    /** Claim (or re-claim) a ticket. Off-thread. */
    public CompletableFuture<Result> claim(final Actor staff, final long id) {
        long now = System.currentTimeMillis();
        return core.database().async(c -> {
            Optional<Ticket> t = Sql.one(c, "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id);
            if (t.isEmpty()) return Result.fail("ticket.not-found");
            if (t.get().status().equals("CLOSED")) return Result.fail("ticket.is-closed");
            // Unlike a staff reply, a claim overwrites the assignee unconditionally, so claiming
            // an already-claimed ticket hands it to the new staffer.
            Sql.update(c, "UPDATE tickets SET status = 'CLAIMED', assigned_uuid = ?, assigned_name = ?, updated_at = ? WHERE id = ?",
                    staff.uuidString(), staff.name(), now, id);
            return new Result(true, "ticket.claimed", Sql.one(c,
                    "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id).orElseThrow());
        }).thenApply(r -> {
            if (r.ok()) {
                // Claims are audited only when they succeed; the creator hears about it only if
                // online.
                core.audit().record(staff, "ticket.claim", "#" + id, null);
                core.proxy().getPlayer(UUID.fromString(r.ticket().creatorUuid()))
                        .ifPresent(pl -> pl.sendMessage(core.lang().get("ticket.claimed-to-player",
                                StaffCommand.p("id", id), StaffCommand.p("staff", staff.name()))));
                core.bus().publish("ticket.update", "id", id, "status", "CLAIMED", "staff", staff.name());
            }
            return r;
        });
    }

    /**
     * Close a ticket. A player may close their own and staff are notified; staff close any and the
     * creator is notified.
     */
    public CompletableFuture<Result> close(final Actor who, final long id, final boolean asStaff) {
        long now = System.currentTimeMillis();
        return core.database().async(c -> {
            Optional<Ticket> t = Sql.one(c, "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id);
            if (t.isEmpty()) return Result.fail("ticket.not-found");
            if (!asStaff && !t.get().creatorUuid().equals(who.uuidString())) return Result.fail("ticket.not-yours");
            if (t.get().status().equals("CLOSED")) return Result.fail("ticket.is-closed");
            // Both unread flags are cleared so a closed ticket leaves no pending marks on either
            // side.
            Sql.update(c, "UPDATE tickets SET status = 'CLOSED', closed_at = ?, updated_at = ?, creator_unread = FALSE,"
                    + " staff_unread = FALSE WHERE id = ?", now, now, id);
            // The returned ticket is the snapshot taken before the update, so its status and
            // closedAt still show the previous values; only creatorUuid is read from it
            // afterwards.
            return new Result(true, "ticket.closed", t.get());
        }).thenApply(r -> {
            if (r.ok()) {
                if (asStaff) {
                    core.audit().record(who, "ticket.close", "#" + id, null);
                    core.proxy().getPlayer(UUID.fromString(r.ticket().creatorUuid()))
                            .ifPresent(pl -> pl.sendMessage(core.lang().get("ticket.closed-to-player",
                                    StaffCommand.p("id", id), StaffCommand.p("staff", who.name()))));
                } else {
                    core.notifyStaff(MANAGE, core.lang().get("ticket.closed-to-staff",
                            StaffCommand.p("id", id), StaffCommand.p("player", who.name())));
                }
                // The staff field carries the closer's name even when the creator closed their own
                // ticket.
                core.bus().publish("ticket.update", "id", id, "status", "CLOSED", "staff", who.name());
            }
            return r;
        });
    }

    // ===== commands ==============================================================================

    /** {@code #42} / {@code 42} → 42 ; anything else is a usage error. */
    private static long id(final String s) {
        // Every # is removed, not only a leading one: "#42" and "42" give 42, and "4#2" also gives
        // 42. Anything Long.parseLong rejects becomes a usage error; a negative number parses and
        // then simply finds no ticket.
        try {
            return Long.parseLong(s.replace("#", ""));
        } catch (NumberFormatException e) {
            throw new StaffCommand.Usage();
        }
    }

    private void ticket(final CommandSource src, final String label, final String[] args) {
        StaffCommand.need(args.length >= 1);
        // Staff status comes from the permission alone; reply further refines it per ticket, while
        // close and view use it as is.
        boolean staff = src.hasPermission(MANAGE);
        Actor actor = Actor.of(src);
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create", "new", "open" -> {
                StaffCommand.need(args.length >= 2);
                // Non-player senders are refused before anything is written, since a ticket
                // belongs to a creator UUID.
                if (!(src instanceof Player)) {
                    src.sendMessage(core.lang().get("players-only"));
                    return;
                }
                // The subject is every argument from index 1 joined together. On failure
                // r.ticket() is null, so the id placeholder becomes an empty string.
                create(actor, StaffCommand.join(args, 1)).thenAccept(r -> src.sendMessage(
                        core.lang().get(r.key(), StaffCommand.p("id", r.ticket() == null ? "" : r.ticket().id()))));
            }
            case "list" -> listOwn(src);
            case "view", "read" -> {
                StaffCommand.need(args.length >= 2);
                view(src, id(args[1]), staff);
            }
            case "reply", "r" -> {
                StaffCommand.need(args.length >= 3);
                long tid = id(args[1]);
                // The owner is looked up first so a staffer replying in their own ticket counts as
                // the player side: it marks staff_unread and skips assignment. If the ticket does
                // not exist, owner is empty, a staffer counts as staff, and reply then returns
                // ticket.not-found.
                core.database().one("SELECT creator_uuid FROM tickets WHERE id = ?",
                        rs -> rs.getString(1), tid).thenAccept(owner -> {
                    boolean asStaff = staff && (owner.isEmpty() || !owner.get().equals(actor.uuidString()));
                    reply(actor, tid, StaffCommand.join(args, 2), asStaff).thenAccept(r -> src.sendMessage(
                            core.lang().get(r.key(), StaffCommand.p("id", tid))));
                });
            }
            case "close" -> {
                StaffCommand.need(args.length >= 2);
                long tid = id(args[1]);
                // Close does no ownership refinement: a staffer closing their own ticket acts as
                // staff, so the close is audited and the creator notice goes to themselves.
                close(actor, tid, staff).thenAccept(r -> src.sendMessage(
                        core.lang().get(r.key(), StaffCommand.p("id", tid))));
            }
            default -> throw new StaffCommand.Usage();
        }
    }

    /** Tickets created by the caller, open ones first, then newest activity first. */
    private void listOwn(final CommandSource src) {
        if (src instanceof Player pl) {
            // ORDER BY (status = 'CLOSED') sorts false before true, so non-closed tickets come
            // first, then most recently updated. The list is capped at 10 with no paging.
            core.database().query("SELECT " + COLUMNS + " FROM tickets WHERE creator_uuid = ?"
                            + " ORDER BY (status = 'CLOSED'), updated_at DESC LIMIT 10", MAPPER, pl.getUniqueId())
                    .thenAccept(list -> {
                        if (list.isEmpty()) {
                            src.sendMessage(core.lang().get("ticket.none-own"));
                            return;
                        }
                        src.sendMessage(core.lang().get("ticket.own-header"));
                        for (Ticket t : list) src.sendMessage(line(t, t.creatorUnread()));
                    });
        } else {
            src.sendMessage(core.lang().get("players-only"));
        }
    }

    /**
     * CLOSED wins over unread when picking the line format; the caller passes whichever side's
     * flag matters to the viewer.
     */
    private Component line(final Ticket t, final boolean unread) {
        String key = t.status().equals("CLOSED") ? "ticket.line-closed"
                : unread ? "ticket.line-unread" : "ticket.line";
        return core.lang().get(key, StaffCommand.p("id", t.id()), StaffCommand.p("subject", t.subject()),
                StaffCommand.p("player", t.creatorName()), StaffCommand.p("status", t.status().toLowerCase(Locale.ROOT)),
                StaffCommand.p("staff", t.assignedName() == null ? "unassigned" : t.assignedName()),
                StaffCommand.p("ago", Times.ago(t.updatedAt())));
    }

    /** Transcript. The creator may view their own; staff anyone's. Viewing clears unread for that side. */
    private void view(final CommandSource src, final long id, final boolean staff) {
        // If me is null, String.equals returns false, so such a sender only reaches a ticket
        // through the staff path.
        String me = StaffCommand.uuidOf(src);
        core.database().async(c -> {
            Optional<Ticket> t = Sql.one(c, "SELECT " + COLUMNS + " FROM tickets WHERE id = ?", MAPPER, id);
            // A missing ticket and a forbidden one both come back as an empty Optional, so the
            // sender sees ticket.not-found either way and cannot probe which ids exist.
            if (t.isEmpty()) return Map.entry(t, List.<Message>of());
            boolean mine = t.get().creatorUuid().equals(me);
            if (!mine && !staff) return Map.entry(Optional.<Ticket>empty(), List.<Message>of());
            // Ownership takes precedence: a staffer viewing their own ticket clears
            // creator_unread, not staff_unread.
            if (mine) Sql.update(c, "UPDATE tickets SET creator_unread = FALSE WHERE id = ?", id);
            else Sql.update(c, "UPDATE tickets SET staff_unread = FALSE WHERE id = ?", id);
            // Sorting newest first with LIMIT 12 selects the last twelve messages; id DESC breaks
            // ties between messages written in the same millisecond.
            List<Message> msgs = Sql.query(c, "SELECT id, ticket_id, author_uuid, author_name, staff, message, created_at"
                    + " FROM ticket_messages WHERE ticket_id = ? ORDER BY created_at DESC, id DESC LIMIT 12", MESSAGE_MAPPER, id);
            Collections.reverse(msgs); // newest-12, displayed oldest-first
            return Map.entry(t, msgs);
        }).thenAccept(res -> {
            if (res.getKey().isEmpty()) {
                src.sendMessage(core.lang().get("ticket.not-found", StaffCommand.p("id", id)));
                return;
            }
            Ticket t = res.getKey().get();
            src.sendMessage(core.lang().get("ticket.view-header", StaffCommand.p("id", t.id()),
                    StaffCommand.p("subject", t.subject()), StaffCommand.p("status", t.status().toLowerCase(Locale.ROOT)),
                    StaffCommand.p("player", t.creatorName()),
                    StaffCommand.p("staff", t.assignedName() == null ? "unassigned" : t.assignedName())));
            for (Message m : res.getValue()) {
                src.sendMessage(core.lang().get(m.staff() ? "ticket.view-staff-message" : "ticket.view-player-message",
                        StaffCommand.p("author", m.authorName()), StaffCommand.p("date", Times.shortDate(m.createdAt())),
                        StaffCommand.p("message", m.message())));
            }
            // Action hints are shown only while the ticket is not closed, and the staff variant is
            // chosen by permission alone.
            if (!t.status().equals("CLOSED")) {
                src.sendMessage(core.lang().get(staff ? "ticket.view-actions-staff" : "ticket.view-actions",
                        StaffCommand.p("id", t.id())));
            }
        });
    }

    /** Staff queue: {@code open} (default) / {@code mine} / {@code all}, paged; {@code claim <id>}. */
    private void tickets(final CommandSource src, final String label, final String[] args) {
        // A bare /tickets shows the open queue.
        String sub = args.length == 0 ? "open" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("claim")) {
            StaffCommand.need(args.length >= 2);
            long tid = id(args[1]);
            claim(Actor.of(src), tid).thenAccept(r -> src.sendMessage(
                    core.lang().get(r.key(), StaffCommand.p("id", tid))));
            return;
        }
        if (!List.of("open", "mine", "all").contains(sub)) throw new StaffCommand.Usage();
        // The page number is read from the argument after the filter, e.g. /tickets all 2.
        int page = StaffCommand.page(args, 1);

        final String where;
        final Object[] params;
        switch (sub) {
            // The WHERE fragments are fixed strings; the only variable value, the sender's UUID,
            // travels as a bind parameter, falling back to an empty string when uuidOf gives null.
            case "mine" -> { where = "status <> 'CLOSED' AND assigned_uuid = ?"; params = new Object[]{StaffCommand.uuidOf(src) == null ? "" : StaffCommand.uuidOf(src)}; }
            case "all" -> { where = "1 = 1"; params = new Object[]{}; }
            default -> { where = "status <> 'CLOSED'"; params = new Object[]{}; }
        }
        core.database().async(c -> {
            long total = Sql.count(c, "SELECT COUNT(*) FROM tickets WHERE " + where, params);
            // The filter parameters are copied into an array two slots longer for LIMIT and
            // OFFSET; for mine on page 2 this gives [uuid, Pager.SIZE, Pager.offset(2)], matching
            // the placeholder order in the query.
            Object[] all = Arrays.copyOf(params, params.length + 2);
            all[params.length] = Pager.SIZE;
            all[params.length + 1] = Pager.offset(page);
            // Within the page, non-closed tickets come first, then those waiting on staff (TRUE
            // sorts first under DESC), then the most recently updated.
            return Map.entry(total, Sql.query(c, "SELECT " + COLUMNS + " FROM tickets WHERE " + where
                    + " ORDER BY (status = 'CLOSED'), staff_unread DESC, updated_at DESC LIMIT ? OFFSET ?", MAPPER, all));
        }).thenAccept(res -> {
            // Only a zero total prints ticket.none; a page past the end with a non-zero total
            // prints the header and footer with no lines between them.
            if (res.getKey() == 0) {
                src.sendMessage(core.lang().get("ticket.none"));
                return;
            }
            src.sendMessage(core.lang().get("ticket.queue-header", StaffCommand.p("filter", sub),
                    StaffCommand.p("count", res.getKey())));
            for (Ticket t : res.getValue()) src.sendMessage(line(t, t.staffUnread()));
            src.sendMessage(Pager.footer(core.lang(), "/tickets " + sub, page, res.getKey()));
        });
    }

    // ===== join nudges ===========================================================================

    @Subscribe
    public void onLogin(final PostLoginEvent event) {
        var pl = event.getPlayer();
        boolean staff = pl.hasPermission(MANAGE);
        // n[0] counts the player's own non-closed tickets with a staff reply they have not seen;
        // n[1] counts every non-closed ticket awaiting staff, and is always 0 for players without
        // MANAGE.
        core.database().async(c -> new long[]{
                Sql.count(c, "SELECT COUNT(*) FROM tickets WHERE creator_uuid = ? AND creator_unread AND status <> 'CLOSED'",
                        pl.getUniqueId()),
                staff ? Sql.count(c, "SELECT COUNT(*) FROM tickets WHERE status <> 'CLOSED' AND staff_unread") : 0L
        }).thenAccept(n -> core.proxy().getScheduler().buildTask(core, () -> {
            // The reminders go out three seconds later through the proxy scheduler rather than
            // straight from the database callback, and each appears only when its count is above
            // zero.
            if (n[0] > 0) pl.sendMessage(core.lang().get("ticket.join-unread", StaffCommand.p("count", n[0])));
            if (n[1] > 0) pl.sendMessage(core.lang().get("ticket.join-waiting", StaffCommand.p("count", n[1])));
        }).delay(3, TimeUnit.SECONDS).schedule());
    }
}
