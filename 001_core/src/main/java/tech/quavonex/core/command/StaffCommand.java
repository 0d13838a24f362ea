package tech.quavonex.core.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.player.Target;

/**
 * Shared plumbing for staff commands: look the target up, refuse politely
 * without a database, refuse politely without permission and not at all with
 * a stack trace.
 */
public abstract class StaffCommand implements SimpleCommand {

    protected final QuavonexCore core;
    private final String permission;

    protected StaffCommand(QuavonexCore core, String permission) {
        this.core = core;
        this.permission = permission;
    }

    @Override
    public final void execute(Invocation inv) {
        // The permission is checked here as well, so a source that reaches execute without it gets
        // a reply instead of running the body.
        if (!allowed(inv.source())) {
            inv.source().sendMessage(core.lang().get("no-permission"));
            return;
        }
        try {
            run(inv.source(), inv.alias(), inv.arguments());
        } catch (Usage u) {
            usage(inv.source(), inv.alias());
        } catch (RuntimeException e) {
            // The detail goes to the log, the sender gets the generic error line.
            core.logger().error("Command /{} failed", inv.alias(), e);
            inv.source().sendMessage(core.lang().get("error"));
        }
    }

    @Override
    public boolean hasPermission(Invocation inv) {
        return allowed(inv.source());
    }

    private boolean allowed(CommandSource src) {
        // A null or blank permission opens the command to every source.
        return permission == null || permission.isBlank() || src.hasPermission(permission);
    }

    @Override
    public List<String> suggest(Invocation inv) {
        String[] a = inv.arguments();
        // First word: player names.
        return a.length <= 1 ? core.lookup().suggest(inv.source(), a.length == 0 ? "" : a[0]) : List.of();
    }

    // ---- running ------------------------------------------------------------

    protected abstract void run(CommandSource src, String label, String[] args);

    /** Key under {@code usage.} in the lang file, shown through {@code usage.line}. */
    protected abstract String usageKey();

    protected void usage(CommandSource src, String label) {
        // The usage text is inserted parsed, so its MiniMessage tags render. "<label>" is first
        // replaced by the alias the sender typed.
        src.sendMessage(core.lang().get("usage.line", Placeholder.parsed("usage",
                core.lang().raw("usage." + usageKey()).replace("<label>", label))));
    }

    // ---- lang ---------------------------------------------------------------

    protected void msg(CommandSource src, String key, TagResolver... r) {
        src.sendMessage(core.lang().get(key, r));
    }

    /**
     * A placeholder for a value such as a name or reason. It is parsed only
     * when it consists of characters that cannot form a MiniMessage tag and is
     * at most 256 characters long; anything else is rendered unparsed.
     */
    private static final Pattern SAFE =
            Pattern.compile("[\\p{L}\\p{N} _.,:;!?#@/+()\\[\\]=*&%$|~^-]{0,256}");

    /**
     * The value goes through String.valueOf, so null shows as "null". For example, "Steve_12" is
     * parsed, while "<red>x" or a 257-character value is rendered unparsed.
     */
    public static TagResolver p(String key, Object value) {
        String v = String.valueOf(value);
        return SAFE.matcher(v).matches()
                ? Placeholder.parsed(key, v)
                : Placeholder.unparsed(key, v);
    }

    // ---- helpers ------------------------------------------------------------

    /** False, already reported, when there is no database to run it against. */
    protected boolean needDatabase(CommandSource src) {
        if (core.database() != null) return true;
        msg(src, "no-database");
        return false;
    }

    /**
     * Resolves the target and runs {@code then} with it, doing the "player not
     * found" and failure replies itself.
     */
    protected void withTarget(CommandSource src, String name, Consumer<Target> then) {
        // The reply is sent when the lookup completes, possibly after execute has returned. A
        // failed lookup gets only the generic error line.
        core.lookup().find(name).whenComplete((t, err) -> {
            if (err != null) {
                msg(src, "error");
                return;
            }
            if (t.isEmpty()) {
                msg(src, "player-not-found", p("player", name));
                return;
            }
            // An exception from then would otherwise end up only in the future returned by
            // whenComplete, which is discarded. It is logged and answered here instead.
            try {
                then.accept(t.get());
            } catch (RuntimeException e) {
                core.logger().error("Command failed", e);
                msg(src, "error");
            }
        });
    }

    /** The issuer's name, or "Console" for anything that is not a player. */
    public static String nameOf(CommandSource src) {
        return src instanceof Player p ? p.getUsername() : "Console";
    }

    public static String uuidOf(CommandSource src) {
        // Returns null for the console and any other source that is not a player.
        return src instanceof Player p ? p.getUniqueId().toString() : null;
    }

    protected static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    // ---- declarative construction ------------------------------------------

    /** Functional body, for commands that fit on a page. */
    public static StaffCommand of(QuavonexCore core, String permission, String usageKey, Body body) {
        return of(core, permission, usageKey, body, null);
    }

    public static StaffCommand of(QuavonexCore core, String permission, String usageKey,
                                  Body body, Suggester suggester) {
        return new StaffCommand(core, permission) {
            @Override protected void run(CommandSource s, String l, String[] a) { body.run(s, l, a); }
            @Override protected String usageKey() { return usageKey; }
            @Override public List<String> suggest(Invocation inv) {
                // With no suggester, the first word falls back to player-name completion.
                return suggester == null ? super.suggest(inv) : suggester.suggest(inv.source(), inv.arguments());
            }
        };
    }

    @FunctionalInterface public interface Body {
        void run(CommandSource src, String label, String[] args);
    }

    @FunctionalInterface public interface Suggester {
        List<String> suggest(CommandSource src, String[] args);
    }

    /** Thrown from a command body to show its usage line instead; carries no stack trace. */
    public static final class Usage extends RuntimeException {
        /**
         * No message, no cause, and suppression and the stack trace are disabled, which keeps it
         * cheap to throw as control flow.
         */
        public Usage() { super(null, null, false, false); }
    }

    /** Shows the usage line and stops unless {@code ok}. */
    public static void need(boolean ok) { if (!ok) throw new Usage(); }

    // ---- small utilities ----------------------------------------------------

    public static List<String> startingWith(String typed, Collection<String> options) {
        String t = typed.toLowerCase(Locale.ROOT);
        // Matching ignores case. Matches come back sorted in natural String order, with their
        // original case.
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(t)).sorted().toList();
    }

    /** Everything from {@code from} on, joined with spaces. */
    public static String join(String[] args, int from) {
        // Math.min turns a start past the end into an empty result instead of an exception. For
        // example, ["ban","Steve","spam","bot"] from 2 gives "spam bot".
        return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length)).strip();
    }

    public static int page(String[] args, int index) {
        if (args.length <= index) return 1;
        // A missing, non-numeric or below-1 argument gives page 1. For example, "0", "-3" and
        // "abc" all give 1.
        try { return Math.max(1, Integer.parseInt(args[index])); }
        catch (NumberFormatException e) { return 1; }
    }
}
