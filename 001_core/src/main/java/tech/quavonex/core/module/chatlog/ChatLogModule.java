/*
 * Logs every player chat message and every player command with its server, time and whether it was
 * blocked, and lets staff page through one player's history. Event handlers only append entries to
 * an in-memory queue; a task repeating every 2 seconds, and a final run on disable, drains up to
 * 500 entries per run into one batched insert. Chat entries are also published on the bus as they
 * arrive. The lookup command first pushes the pending entries towards the database, then counts
 * and fetches one page of the player's rows in a single async call and prints them oldest-first.
 */
package tech.quavonex.core.module.chatlog;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.util.Pager;
import tech.quavonex.core.util.Times;

import static tech.quavonex.core.command.StaffCommand.need;
import static tech.quavonex.core.command.StaffCommand.p;

/**
 * Records what players say and run, so staff can look it up later. Both chat and commands are
 * logged, and blocked messages are kept as well.
 *
 * The hot path does no database work: events go into a queue, a task writes them in batches, and
 * chat messages are also published on the bus as a "chat" event.
 */
public final class ChatLogModule extends AbstractModule {

    public ChatLogModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "chat-log";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    /** One message, held in memory only until the next write to the database. */
    private record Entry(String uuid, String name, String server, String message,
                         boolean command, boolean blocked, long at) {
    }

    /** Whatever arrives between two writes. Filled from event threads, drained by the task. */
    private final ConcurrentLinkedQueue<Entry> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void enable() {
        listen(this);
        task(core.proxy().getScheduler().buildTask(core, this::flush)
                .repeat(2, TimeUnit.SECONDS).schedule());
        command(StaffCommand.of(core, "shottycore.chatlog", "chatlog", this::chatlog), "chatlog");
    }

    @Override
    protected void onDisable() {
        flush();
    }

    @Subscribe(priority = -100)
    public void onChat(PlayerChatEvent event) {
        // Logged even when something else blocked the message.
        add(event.getPlayer(), event.getMessage(), false, !event.getResult().isAllowed());
    }

    @Subscribe(priority = -100)
    public void onCommand(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player pl)) return;
        if (!core.config().bool("chat-log.log-commands", true)) return;
        String cmd = event.getCommand();
        // The root is the text before the first space, lower-cased, so "Login secret" gives
        // "login" for the never-log check.
        String root = cmd.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        for (String hidden : core.config().stringList("chat-log.never-log-commands")) {
            // Names in the never-log list are compared case-insensitively and match the whole root
            // only; such commands are neither queued nor stored.
            if (root.equals(hidden.toLowerCase(Locale.ROOT))) return;
        }
        add(pl, "/" + cmd, true, !event.getResult().isAllowed());
    }

    private void add(Player pl, String message, boolean command, boolean blocked) {
        String server = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        // A 600-character message keeps its first 512 characters; the same cut text goes to both
        // the queue and the bus.
        String text = message.length() > 512 ? message.substring(0, 512) : message;
        queue.add(new Entry(pl.getUniqueId().toString(), pl.getUsername(), server, text,
                command, blocked, System.currentTimeMillis()));
        // Only chat messages are published; commands are logged only.
        if (!command) {
            core.bus().publish("chat",
                    "uuid", pl.getUniqueId().toString(),
                    "name", pl.getUsername(), "server", server, "message", text, "blocked", blocked);
        }
    }

    private void flush() {
        // Returns at once when there is nothing to write or no database is available; anything
        // queued stays in the queue until a later run.
        if (queue.isEmpty() || core.database() == null) return;
        List<Entry> batch = new ArrayList<>();
        Entry e;
        while (batch.size() < 500 && (e = queue.poll()) != null) batch.add(e);

        // The batch is taken from the queue on the calling thread; the insert itself runs in the
        // database's async call, so entries already polled are no longer in the queue while the
        // write is in progress.
        core.database().async(c -> {
            try (var ps = c.prepareStatement(
                    "INSERT INTO chat_log (uuid, name, server, message, is_command, blocked, created_at) "
                    + "VALUES (?,?,?,?,?,?,?)")) {
                for (Entry x : batch) {
                    Sql.bind(ps, x.uuid(), x.name(), x.server(), x.message(),
                            x.command(), x.blocked(), x.at());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * One row of a lookup page; server may be null and is printed as "-".
     */
    private record Line(String server, String message, boolean command, boolean blocked, long at) {
    }

    private void chatlog(CommandSource src, String label, String[] args) {
        need(args.length >= 1);
        if (core.database() == null) {
            src.sendMessage(core.lang().get("no-database"));
            return;
        }
        // The page number is read from the argument after the player name, with 1 as the value
        // StaffCommand.page is given as its default.
        int page = StaffCommand.page(args, 1);

        // Queue the pending messages for writing first, so recent ones can show up.
        flush();

        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", p("player", args[0])));
                return;
            }
            String uuid = found.get().uuid().toString();
            String name = found.get().name();

            // The total count and the requested page are read in one async call and paired in a
            // Map.entry: the key is the count that drives the empty message and the footer, the
            // value holds the page rows.
            core.database().async(c -> Map.entry(
                    Sql.count(c, "SELECT COUNT(*) FROM chat_log WHERE uuid = ?", uuid),
                    Sql.query(c,
                            "SELECT server, message, is_command, blocked, created_at FROM chat_log "
                                    + "WHERE uuid = ? ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?",
                            rs -> new Line(rs.getString(1), rs.getString(2),
                                    rs.getBoolean(3), rs.getBoolean(4), rs.getLong(5)),
                            uuid, Pager.SIZE, Pager.offset(page)))).thenAccept(res -> {
                // A count of 0 means the player has nothing stored, so only the "none" message is
                // sent and no header or footer.
                if (res.getKey() == 0) {
                    src.sendMessage(core.lang().get("chatlog.none", p("player", name)));
                    return;
                }
                src.sendMessage(core.lang().get("chatlog.header", p("player", name)));
                // Fetched newest-first for paging, shown oldest-first.
                List<Line> lines = new ArrayList<>(res.getValue());
                Collections.reverse(lines);
                for (Line l : lines) {
                    src.sendMessage(core.lang().get(
                            l.blocked() ? "chatlog.line-blocked"
                                    : l.command() ? "chatlog.line-command" : "chatlog.line",
                            p("date", Times.shortDate(l.at())),
                            p("server", l.server() == null ? "-" : l.server()),
                            p("message", l.message())));
                }
                src.sendMessage(Pager.footer(core.lang(), "/chatlog " + name,
                        page, res.getKey()));
            });
        });
    }
}
