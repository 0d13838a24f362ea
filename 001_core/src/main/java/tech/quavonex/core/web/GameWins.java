package tech.quavonex.core.web;

import com.velocitypowered.api.proxy.Player;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.CompanionLink;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;

/**
 * Records game wins and turns them into money rewards.
 *
 * <p>Each win is stored, optionally announced, and, when a money server is
 * configured and the win is worth something, a reward command is queued for
 * that server. The queued commands are handed out to the server while the
 * player is on it, resent when no answer comes back, and given up on after
 * too many tries.
 */
public final class GameWins implements CompanionLink.Wins, CompanionLink.Deliveries {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** How long a sent run waits for an answer before it is sent again. */
    private static final long RESEND_MILLIS = 120_000;

    /** After this many tries a run is given up on, so it cannot circle forever. */
    private static final int MAX_TRIES = 5;

    private final QuavonexCore core;
    private final PublicApi publicApi;

    /**
     * The servers that may still have runs to hand out. Servers not in here
     * are answered without asking the database.
     */
    private final Set<String> pending = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    GameWins(QuavonexCore core, PublicApi publicApi) {
        this.core = core;
        this.publicApi = publicApi;
    }

    void register() {
        try {
            // Runs left open before a restart are found here, since otherwise due() would not ask
            // for them again until a new run is added for that server. A failed look is only
            // logged and the links below are still set.
            pending.addAll(db(c -> Sql.query(c,
                    "SELECT DISTINCT server FROM reward_runs"
                            + " WHERE status IN ('WAITING', 'SENT')",
                    r -> r.getString(1))));
        } catch (RuntimeException e) {
            core.logger().warn("Rewards: could not look for money still to hand over: {}", e.toString());
        }
        core.chatGuard().link().wins(this);
        core.chatGuard().link().rewards(this);
    }

    void stop() {
        // Passing null unlinks both, so nothing calls in after stop.
        core.chatGuard().link().wins(null);
        core.chatGuard().link().rewards(null);
    }

    /**
     * Each call takes its own connection and closes it. A missing database or an SQLException
     * becomes an IllegalStateException, which in won() stops the rest of that batch.
     */
    private <T> T db(Database.SqlWork<T> work) {
        var d = core.database();
        if (d == null) {
            throw new IllegalStateException("the database is not connected");
        }
        try (var c = d.connection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw new IllegalStateException("database error: " + e.getMessage(), e);
        }
    }

    @Override
    public void won(String server, List<Win> wins) {
        // A negative setting becomes 0, which pays nothing.
        var cap = Math.max(0, core.config().integer("rewards.max-money", 500));
        var moneyServer = core.config().string("rewards.money-server", "");
        var command = core.config().string("rewards.money-command", "eco give {player} {amount}");
        var symbol = core.config().string("rewards.currency-symbol", "$");
        var announce = core.config().bool("rewards.announce", true);

        for (var w : wins) {
            // A win worth 800 under a cap of 500 pays 500.
            var money = Math.min(w.money(), cap);
            // Pays only when the money server is set and known to the proxy. Otherwise the win is
            // still recorded, with 0.
            var pay = money > 0 && !moneyServer.isBlank() && core.proxy().getServer(moneyServer).isPresent();

            var now = System.currentTimeMillis();
            // The money column holds what is paid, 0 when nothing is.
            var id = db(c -> Sql.insert(c,
                    "INSERT INTO game_wins (game, label, uuid, name, server, money, created_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                    w.game(), w.label(), w.uuid(), w.name(), server,
                    pay ? money : 0, now));

            var note = "for winning " + w.label();
            if (pay) {
                // With the default command, a win of 500 by Steve becomes "eco give Steve 500".
                var cmd = command
                        .replace("{player}", w.name())
                        .replace("{uuid}", w.uuid())
                        .replace("{amount}", String.valueOf(money));
                db(c -> Sql.insert(c,
                        "INSERT INTO reward_runs (win_id, uuid, name, server, command, note,"
                                + " status, created_at)"
                                + " VALUES (?, ?, ?, ?, ?, ?, 'WAITING', ?)",
                        id, w.uuid(), w.name(), moneyServer, cmd,
                        symbol + money + " on " + publicApi.label(moneyServer) + " " + note, now));
                // Added after the run is stored, so the next due() for that server reads it.
                pending.add(moneyServer);
            }

            core.logger().info("{} won {} on {}{}",
                    w.name(), w.label(), server,
                    pay ? " (" + symbol + money + " on " + moneyServer + ")" : "");

            if (announce) {
                var line = core.config().string("rewards.win-message",
                        "<gold>\uD83C\uDFC6</gold> <white><player></white> <yellow>won <game>!</yellow><prize>");
                // Name and game are unparsed, so tags in them print as text. The prize is parsed
                // for its gray tag.
                var msg = MM.deserialize(line,
                        Placeholder.unparsed("player", w.name()),
                        Placeholder.unparsed("game", w.label()),
                        Placeholder.parsed("prize", pay
                                ? " <gray>(+" + symbol + money + ")</gray>" : ""));
                core.proxy().sendMessage(msg);
            }
        }
    }

    @Override
    public List<Run> due(String server) {
        // A server not in pending gets an empty list without a query.
        if (!pending.contains(server)) {
            return List.of();
        }

        var now = System.currentTimeMillis();
        // Reads all open runs, oldest first, and hands out at most 10 of them.
        var rows = db(c -> Sql.query(c,
                "SELECT id, uuid, command, status, sent_at, tries FROM reward_runs"
                        + " WHERE server = ? AND status IN ('WAITING', 'SENT')"
                        + " ORDER BY id",
                Api::row, server));

        if (rows.isEmpty()) {
            pending.remove(server);
            // A run may have arrived while we were looking: it has to be seen
            // again rather than quietly forgotten.
            if (db(c -> Sql.count(c,
                    "SELECT COUNT(*) FROM reward_runs WHERE server = ?"
                            + " AND status IN ('WAITING', 'SENT')", server)) > 0) {
                pending.add(server);
            }
            return List.of();
        }

        List<Run> out = new ArrayList<>();
        for (var row : rows) {
            if (out.size() >= 10) {
                break;
            }
            var id = ((Number) row.get("id")).longValue();
            var status = String.valueOf(row.get("status"));
            var player = String.valueOf(row.get("uuid"));

            // A new run has no sent_at, so the ten-second wait never holds it back.
            if (status.equals("WAITING")) {
                // A run that was sent before and put back waits ten seconds
                // before it is tried again.
                if (row.get("sent_at") instanceof Number n && now - n.longValue() < 10_000) {
                    continue;
                }
                // Only handed out while the player is on that server.
                var here = core.proxy().getPlayer(UUID.fromString(player))
                        .flatMap(Player::getCurrentServer)
                        .map(s -> s.getServerInfo().getName().equalsIgnoreCase(server))
                        .orElse(false);
                if (!here) {
                    continue;
                }
            } else {
                // Sent, no answer yet: sent again after a while, but given up
                // on after too many tries.
                if (row.get("sent_at") instanceof Number n && now - n.longValue() < RESEND_MILLIS) {
                    continue;
                }
                // Tries counts sends, so with MAX_TRIES at 5 a run is dropped once its fifth send
                // goes unanswered for RESEND_MILLIS.
                if (((Number) row.get("tries")).intValue() >= MAX_TRIES) {
                    // Matches only a run still SENT, so an answer that arrived meanwhile stands.
                    db(c -> Sql.update(c,
                            "UPDATE reward_runs SET status = 'FAILED', result = ? WHERE id = ?"
                                    + " AND status = 'SENT'",
                            "the server never said it ran it", id));
                    core.logger().warn("Rewards: gave up on {} for {}: the server never said it ran it",
                            row.get("command"), server);
                    continue;
                }
            }

            // Claim the row first so it is handed out only once.
            int claimed = db(c -> Sql.update(c,
                    "UPDATE reward_runs SET status = 'SENT', sent_at = ?, tries = tries + 1"
                            + " WHERE id = ? AND status = ?",
                    now, id, status));
            // Another call or an answer changed its status since it was read, so it is left alone.
            // Matching on the read status also lets a SENT run be claimed again to resend it.
            if (claimed != 1) {
                continue;
            }
            out.add(new Run(id, player, String.valueOf(row.get("command"))));
        }
        return out;
    }

    @Override
    public void ran(String server, long id, String outcome, String said) {
        var found = db(c -> Sql.one(c,
                "SELECT uuid, server, command, note FROM reward_runs WHERE id = ?", Api::row, id));
        // Unknown ids and runs of another server are ignored, so one server cannot settle
        // another's run.
        if (found.isEmpty() || !server.equalsIgnoreCase(String.valueOf(found.get().get("server")))) {
            return;
        }
        var r = found.get();
        var now = System.currentTimeMillis();

        switch (outcome) {
            case "ok" -> {
                // Only a run that is still open can be marked done.
                int n = db(c -> Sql.update(c,
                        "UPDATE reward_runs SET status = 'DONE', result = ?, done_at = ?"
                                + " WHERE id = ? AND status IN ('SENT', 'WAITING')",
                        said == null || said.isBlank() ? null : said, now, id));
                // Already done or failed, so the player is not told a second time. A WAITING run
                // put back by "away" can still be reported done.
                if (n == 0) {
                    return;
                }
                core.proxy().getPlayer(UUID.fromString(String.valueOf(r.get("uuid")))).ifPresent(p ->
                        p.sendMessage(MM.deserialize("<green>+</green><white><note></white>",
                                Placeholder.unparsed("note", String.valueOf(r.get("note"))))));
            }
            // Only a run still SENT goes back. One already done or failed stays as it is.
            case "away", "full" ->
                // Not run: put back to waiting with its tries reset.
                db(c -> Sql.update(c,
                        "UPDATE reward_runs SET status = 'WAITING', tries = 0"
                                + " WHERE id = ? AND status = 'SENT'", id));
            // Any other outcome fails the run, with "failed" as its result when nothing was said.
            default -> {
                db(c -> Sql.update(c,
                        "UPDATE reward_runs SET status = 'FAILED', result = ?"
                                + " WHERE id = ? AND status IN ('SENT', 'WAITING')",
                        said == null || said.isBlank() ? "failed" : said, id));
                core.logger().warn("Rewards: {} could not run /{}: {}",
                        server, r.get("command"), said);
            }
        }
    }
}
