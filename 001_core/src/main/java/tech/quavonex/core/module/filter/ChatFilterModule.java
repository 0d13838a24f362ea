/*
 * Screens chat and the arguments of configured commands against filter rules stored in the
 * database. Each rule is compiled once when loaded, and the compiled list is replaced as a whole,
 * so event handlers only read it. The first rule that matches decides the outcome: BLOCK denies
 * the message and alerts staff, FLAG only alerts. Alerts go to staff holding the alerts
 * permission, onto the bus and to the monitor module when it is loaded. A staff command lists,
 * adds, removes and tests rules, and every successful add and every remove reloads the list from
 * the database.
 */
package tech.quavonex.core.module.filter;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.module.monitor.WordMatcher;
import tech.quavonex.core.player.Actor;

import static java.util.Locale.ROOT;
import static tech.quavonex.core.command.StaffCommand.join;
import static tech.quavonex.core.command.StaffCommand.need;
import static tech.quavonex.core.command.StaffCommand.p;

/**
 * Filters chat and commands against rules the staff keeps in the database. Rules match a plain
 * phrase or a regular expression and are either blocked outright or only flagged.
 *
 * Every rule is compiled once, when it is loaded or changed, never per message. A broken regex
 * fails at that one moment and is logged.
 */
public final class ChatFilterModule extends AbstractModule {

    public enum Action {BLOCK, FLAG}

    public record Rule(long id, String pattern, boolean regex,
                       Action action, String createdBy, long createdAt) {
    }

    /** A rule plus its compiled pattern. */
    record Compiled(Rule rule, Pattern pattern) {
    }

    /**
     * Case-insensitive matching that also folds non-ASCII letters, used for regex rules and for
     * quoted phrases.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /**
     * Starts empty and holds no rules until the first reload completes; reload swaps in a fresh
     * list instead of editing this one, so a reader iterating it never sees a partly built set.
     */
    private volatile List<Compiled> rules = List.of();

    public ChatFilterModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "chat-filter";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        reload();
        listen(this);
        command(StaffCommand.of(core, "shottycore.chatfilter", "chatfilter", this::command,
                        (s, a) -> a.length <= 1
                                ? StaffCommand.startingWith(a.length == 0 ? "" : a[0],
                                List.of("list", "add", "addregex", "remove", "test"))
                                : a.length == 2 && a[0].toLowerCase(Locale.ROOT).startsWith("add")
                                ? StaffCommand.startingWith(a[1], List.of("block", "flag"))
                                : List.of()),
                "chatfilter");
    }

    /* ─────────────────────────── Rules ─────────────────────────── */

    /** Reloads the rules from the database. */
    public CompletableFuture<Void> reload() {
        // Rows come ordered by id, so the lowest-id rule is checked first and wins when several
        // match. Any stored action text other than "FLAG" becomes BLOCK.
        return core.database().query(
                "SELECT id, pattern, is_regex, action, created_by, created_at FROM chat_filter ORDER BY id",
                rs -> new Rule(rs.getLong(1), rs.getString(2), rs.getBoolean(3),
                        rs.getString(4).equals("FLAG") ? Action.FLAG : Action.BLOCK,
                        rs.getString(5), rs.getLong(6))
        ).thenAccept(rows -> {
            List<Compiled> out = new ArrayList<>();
            for (Rule r : rows) {
                try {
                    out.add(compile(r));
                } catch (PatternSyntaxException e) {
                    core.logger().warn("Chat filter rule #{} has a broken pattern and is ignored: {}",
                            r.id(), r.pattern());
                }
            }
            // Only rules that compiled are kept; a broken one is logged and left out, so the
            // others still apply.
            rules = out;
        });
    }

    public List<Rule> rules() {
        // Returns the loaded rules without their compiled patterns, in the same order in which
        // they are checked.
        return rules.stream().map(Compiled::rule).toList();
    }

    /**
     * Compiles one rule.
     *
     * Regex rules are compiled as written. Other rules use the phrase pattern from WordMatcher,
     * or a plain case-insensitive substring match when it gives none.
     */
    static Compiled compile(Rule r) {
        if (r.regex()) return new Compiled(r, Pattern.compile(r.pattern(), FLAGS));
        Pattern words = WordMatcher.phrase(r.pattern());
        // When WordMatcher gives no phrase pattern, the text is quoted and so matches literally:
        // the rule "a.b" hits "A.B" but not "axb".
        return new Compiled(r, words != null
                ? words
                : Pattern.compile(Pattern.quote(r.pattern()), FLAGS));
    }

    /** Returns the first rule that hits the given text. */
    public Optional<Rule> match(String message) {
        return first(rules, message);
    }

    static Optional<Rule> first(List<Compiled> rules, String message) {
        // Regex rules see the raw message; other rules are tried against every reading
        // WordMatcher gives for it. Rules are checked in order, so the first hit wins.
        List<String> readings = null;
        for (Compiled c : rules) {
            if (c.rule().regex()) {
                if (c.pattern().matcher(message).find()) return Optional.of(c.rule());
                continue;
            }
            // Readings are built at most once per message, and only when a non-regex rule is
            // reached, so a list of only regex rules never calls WordMatcher.readings.
            if (readings == null) readings = WordMatcher.readings(message);
            for (String reading : readings) {
                if (c.pattern().matcher(reading).find()) return Optional.of(c.rule());
            }
        }
        return Optional.empty();
    }

    /* ─────────────────────────── Manage ─────────────────────────── */

    public CompletableFuture<Optional<String>> add(Actor staff, String pattern, boolean regex, Action action) {
        // A pattern must hold a non-space character and be at most 255 characters long. The
        // returned Optional carries a language key describing the problem, and it is empty on
        // success.
        if (pattern.isBlank() || pattern.length() > 255) {
            return CompletableFuture.completedFuture(Optional.of("filter.bad-pattern"));
        }
        if (regex) {
            // Validated up front so a broken regex is never stored.
            try {
                // Compiled without FLAGS only to check the syntax; the flags do not change which
                // patterns are valid, so a regex that passes here also compiles in reload.
                Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                return CompletableFuture.completedFuture(Optional.of("filter.bad-regex"));
            }
        }
        return core.database()
                .update("INSERT IGNORE INTO chat_filter (pattern, is_regex, action, created_by, created_at) "
                                + "VALUES (?, ?, ?, ?, ?)",
                        pattern, regex, action, staff.name(), System.currentTimeMillis())
                .thenCompose(n -> {
                    // With INSERT IGNORE, a row that collides with an existing key inserts nothing
                    // and reports 0, which is read as a duplicate rule.
                    if (n == 0) return CompletableFuture.completedFuture(Optional.of("filter.exists"));
                    core.audit().record(staff, "filter.add", pattern,
                            action.name() + (regex ? " regex" : ""));
                    // The returned future completes only after the rule list has been reloaded, so
                    // a caller that waits on it sees the new rule in rules() and match().
                    return reload().thenApply(v -> Optional.empty());
                });
    }

    public CompletableFuture<Boolean> remove(Actor staff, long id) {
        return core.database().update("DELETE FROM chat_filter WHERE id = ?", id)
                .thenCompose(n -> {
                    if (n > 0) core.audit().record(staff, "filter.remove", "#" + id, null);
                    // The list is reloaded even when no row was deleted; the result is true only
                    // when a row with that id existed and was removed.
                    return reload().thenApply(v -> n > 0);
                });
    }

    /* ─────────────────────────── Enforcement ─────────────────────────── */

    private void alert(Player pl, Rule rule, String message, boolean blocked) {
        // "?" stands in for the server name when the player is not connected to a backend server.
        String server = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("?");
        core.notifyStaff("shottycore.chatfilter.alerts", core.lang().get(
                blocked ? "filter.alert-blocked" : "filter.alert-flagged",
                p("player", pl.getUsername()), p("server", server),
                p("message", message), p("rule", rule.pattern())));

        // Also published on the bus and passed to the monitor module, if it is loaded.
        core.bus().publish("filter.hit", "name", pl.getUsername(), "server", server,
                "message", message, "rule", rule.pattern(), "blocked", blocked);
        core.modules().get("monitor", MonitorModule.class)
                .ifPresent(m -> m.filterHit(pl, rule.pattern(), message, blocked));
    }

    /** Only listed commands are run through the filter. */
    public boolean watches(String command) {
        // The name must equal a configured entry exactly apart from case; prefixes and aliases are
        // not matched.
        String name = command.toLowerCase(Locale.ROOT);
        for (String cmd : core.config().stringList("chat-filter.check-commands")) {
            if (name.equals(cmd.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Runs one piece of text through the filter and alerts staff on a hit.
     *
     * @param shown the text shown in the alert
     * @return true when the text is blocked; flagged hits only alert
     */
    public boolean screen(Player pl, String shown, String text) {
        // Players with the bypass permission are never matched, alerted on or blocked here.
        if (pl.hasPermission("shottycore.chatfilter.bypass")) return false;
        Optional<Rule> hit = match(text);
        if (hit.isEmpty()) return false;
        // A FLAG hit still raises an alert, but returns false so the caller lets the text through.
        boolean block = hit.get().action() == Action.BLOCK;
        alert(pl, hit.get(), shown, block);
        return block;
    }

    // Skips messages that something else already denied.
    @Subscribe(priority = 40)
    public EventTask onChat(PlayerChatEvent event) {
        // Returning null tells Velocity that no async work is needed; only a BLOCK hit returns a
        // task.
        if (!event.getResult().isAllowed()) return null;
        Player pl = event.getPlayer();
        if (pl.hasPermission("shottycore.chatfilter.bypass")) return null;

        Optional<Rule> hit = match(event.getMessage());
        if (hit.isEmpty()) return null;

        if (hit.get().action() == Action.FLAG) {
            alert(pl, hit.get(), event.getMessage(), false);
            return null;
        }
        // The player is told before staff are alerted, and the event is then handed to the chat
        // guard, whose returned task performs the block.
        pl.sendMessage(core.lang().get("filter.blocked"));
        alert(pl, hit.get(), event.getMessage(), true);
        return core.chatGuard().block(event);
    }

    @Subscribe(priority = 40)
    public void onCommand(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player pl)) return;
        if (!event.getResult().isAllowed()) return;
        if (pl.hasPermission("shottycore.chatfilter.bypass")) return;

        // Only the arguments are checked; a "namespace:" prefix is stripped from the command name.
        String[] parts = event.getCommand().split(" ", 2);
        // A command with no arguments, such as "/msg", has nothing to screen.
        if (parts.length < 2) return;
        String root = parts[0].toLowerCase(Locale.ROOT);
        // "minecraft:msg" becomes "msg", so the namespaced form of a watched command is screened
        // too.
        if (root.contains(":")) root = root.substring(root.indexOf(':') + 1);
        if (!watches(root)) return;

        // Only the argument text is matched: for "/msg Bob hi" the rules see "Bob hi", while the
        // alert shows the full command.
        Optional<Rule> hit = match(parts[1]);
        if (hit.isEmpty()) return;

        // The alert is sent for both actions; only BLOCK also denies the command and tells the
        // player.
        alert(pl, hit.get(), "/" + event.getCommand(), hit.get().action() == Action.BLOCK);
        if (hit.get().action() == Action.BLOCK) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            pl.sendMessage(core.lang().get("filter.blocked"));
        }
    }

    /* ─────────────────────────── Command ─────────────────────────── */

    private void command(CommandSource src, String label, String[] args) {
        // With no arguments the command behaves as "list".
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> {
                List<Rule> list = rules();
                if (list.isEmpty()) {
                    src.sendMessage(core.lang().get("filter.empty"));
                    return;
                }
                src.sendMessage(core.lang().get("filter.header", p("count", list.size())));
                for (Rule r : list) {
                    src.sendMessage(core.lang().get(
                            r.action() == Action.BLOCK ? "filter.line-block" : "filter.line-flag",
                            p("id", r.id()), p("pattern", r.pattern()),
                            p("kind", r.regex() ? "regex" : "text"), p("staff", r.createdBy())));
                }
            }
            case "add", "addregex" -> {
                need(args.length >= 3);
                // The second argument must be "block" or "flag" in any case; any other value ends
                // in the usage message.
                Action action = switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "block" -> Action.BLOCK;
                    case "flag" -> Action.FLAG;
                    default -> throw new StaffCommand.Usage();
                };
                // Everything from the third argument on is joined into the pattern, so "add flag
                // bad word" stores the phrase "bad word".
                String pattern = join(args, 2);
                // The key in the returned Optional selects the error message, and an empty result
                // falls back to "filter.added"; both receive the same pattern and action
                // placeholders.
                add(Actor.of(src), pattern, sub.equals("addregex"), action).thenAccept(problem ->
                        src.sendMessage(core.lang().get(problem.orElse("filter.added"),
                                p("pattern", pattern),
                                p("action", action.name().toLowerCase(ROOT)))));
            }
            case "remove", "delete" -> {
                need(args.length >= 2);
                long id;
                try {
                    // A leading "#" is removed, so "#12" and "12" both name rule 12, as listed.
                    id = Long.parseLong(args[1].replace("#", ""));
                } catch (NumberFormatException e) {
                    throw new StaffCommand.Usage();
                }
                remove(Actor.of(src), id).thenAccept(ok -> src.sendMessage(core.lang().get(
                        ok ? "filter.removed" : "filter.not-found", p("id", id))));
            }
            case "test" -> {
                need(args.length >= 2);
                String message = join(args, 1);
                // The test uses the same loaded rules and order as live chat, but ignores the
                // bypass permission and sends no alerts.
                Optional<Rule> hit = match(message);
                src.sendMessage(hit
                        .map(r -> core.lang().get("filter.test-hit", p("id", r.id()),
                                p("pattern", r.pattern()),
                                p("action", r.action().name().toLowerCase(ROOT))))
                        .orElseGet(() -> core.lang().get("filter.test-clean")));
            }
            default -> throw new StaffCommand.Usage();
        }
    }

}
