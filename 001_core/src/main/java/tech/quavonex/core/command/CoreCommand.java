/*
 * Handles the proxy's admin command, which reloads the core, reports its version and status, or
 * starts an import of LibertyBans punishments, and offers tab completions for these. execute picks
 * a subcommand from the first argument and hands off to status or importFrom. Every reply goes
 * through core.lang(), and audit entries are written only after a reload succeeds or a real (not
 * dry-run) import completes. The database ping and the import run asynchronously, so their replies
 * arrive later from the future's callback.
 */
package tech.quavonex.core.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.importer.LibertyBansImporter;
import tech.quavonex.core.module.ModuleManager;

/** /shottycore reload | status | version | import libertybans */
public final class CoreCommand implements SimpleCommand {
    private static final String PERMISSION = "shottycore.admin";
    // The subcommands, offered as tab completions.
    private static final List<String> SUBS = List.of("reload", "status", "version", "import");

    private final QuavonexCore core;

    public CoreCommand(QuavonexCore core) {
        this.core = core;
    }

    @Override
    public void execute(Invocation inv) {
        CommandSource src = inv.source();
        // With no arguments the command acts as "status"; the subcommand is lower-cased with
        // Locale.ROOT so "RELOAD" matches too.
        String sub = inv.arguments().length == 0 ? "status" : inv.arguments()[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                try {
                    // The audit entry and the success message follow reload(), so a reload that
                    // throws records nothing; any Exception is logged with its stack trace and the
                    // sender only sees the failure line.
                    core.reload();
                    core.audit().record(src, "core.reload", null, null);
                    src.sendMessage(core.lang().get("core.reloaded"));
                } catch (Exception e) {
                    core.logger().error("Reload failed", e);
                    src.sendMessage(core.lang().get("core.reload-failed"));
                }
            }
            case "version" ->
                    src.sendMessage(core.lang().get("core.version", Placeholder.unparsed("version", QuavonexCore.VERSION)));
            case "status" -> status(src);
            case "import" -> importFrom(src, inv.arguments());
            default -> src.sendMessage(core.lang().get("core.usage"));
        }
    }

    private void importFrom(CommandSource src, String[] args) {
        // Only LibertyBans so far; anything else shows the usage.
        if (args.length < 2 || !args[1].equalsIgnoreCase("libertybans")) {
            src.sendMessage(core.lang().get("import.usage"));
            return;
        }
        if (core.database() == null) {
            src.sendMessage(core.lang().get("no-database"));
            return;
        }
        // Only the third argument is checked, and three spellings count as a dry run; any other
        // third argument, or none, runs a full import that writes rows.
        boolean dryRun = args.length > 2
                && (args[2].equalsIgnoreCase("--dry-run")
                || args[2].equalsIgnoreCase("dry-run")
                || args[2].equalsIgnoreCase("-n"));
        src.sendMessage(core.lang().get(dryRun ? "import.starting-dry" : "import.starting"));
        // The summary is handled in the future's callback, after execute has returned; an error in
        // the summary suppresses the counts and samples.
        new LibertyBansImporter(core).run(dryRun).thenAccept(sum -> {
            if (sum.error() != null) {
                src.sendMessage(core.lang().get("import.failed", Placeholder.unparsed("error", sum.error())));
                return;
            }
            src.sendMessage(core.lang().get("import.read",
                    Placeholder.unparsed("total", String.valueOf(sum.read())),
                    Placeholder.unparsed("bans", String.valueOf(sum.bans())),
                    Placeholder.unparsed("mutes", String.valueOf(sum.mutes())),
                    Placeholder.unparsed("warns", String.valueOf(sum.warns())),
                    Placeholder.unparsed("kicks", String.valueOf(sum.kicks())),
                    Placeholder.unparsed("active", String.valueOf(sum.active())),
                    Placeholder.unparsed("ip", String.valueOf(sum.ipVictims()))));
            for (String sample : sum.samples()) {
                src.sendMessage(core.lang().get("import.sample", Placeholder.unparsed("line", sample)));
            }
            src.sendMessage(core.lang().get(dryRun ? "import.done-dry" : "import.done",
                    Placeholder.unparsed("written", String.valueOf(sum.written())),
                    Placeholder.unparsed("already", String.valueOf(sum.alreadyImported())),
                    Placeholder.unparsed("new", String.valueOf(sum.read() - sum.alreadyImported()))));
            // A dry run writes nothing, so only a real import is audited, with the written row
            // count as detail.
            if (!dryRun) {
                core.audit().record(src, "import.libertybans", null, sum.written() + " rows");
            }
        });
    }

    private void status(CommandSource src) {
        src.sendMessage(core.lang().get("core.status-header", Placeholder.unparsed("version", QuavonexCore.VERSION)));

        if (core.database() == null) {
            src.sendMessage(core.lang().get("core.status-db-down"));
        } else {
            // The ping runs through database().async; a negative result is reported with the same
            // "down" line as a missing database, otherwise the milliseconds and the schema version
            // are shown.
            core.database().async(c -> core.database().ping()).thenAccept(ms ->
                    src.sendMessage(core.lang().get(ms < 0 ? "core.status-db-down" : "core.status-db",
                            Placeholder.unparsed("ms", String.valueOf(ms)),
                            Placeholder.unparsed("schema", String.valueOf(core.schemaVersion())))));
        }

        for (RegisteredServer server : core.proxy().getAllServers()) {
            String name = server.getServerInfo().getName();
            // One line per registered server: if chatGuard knows a companion for that server name,
            // its platform and version are shown, otherwise the "unknown" line.
            src.sendMessage(core.chatGuard().companion(name)
                    .<Component>map(c -> core.lang().get("core.status-guard-on",
                            Placeholder.unparsed("server", name),
                            Placeholder.unparsed("platform", c.platform()),
                            Placeholder.unparsed("version", c.version())))
                    .orElseGet(() -> core.lang().get("core.status-guard-unknown", Placeholder.unparsed("server", name))));
        }

        // For example, a state whose name is A_B selects the key core.status-module-a-b.
        for (Map.Entry<String, ModuleManager.State> e : core.modules().states().entrySet()) {
            // The state picks the lang key; the module name is shown unparsed.
            src.sendMessage(core.lang().get("core.status-module-" + e.getValue().name()
                            .toLowerCase(Locale.ROOT).replace('_', '-'),
                    Placeholder.unparsed("module", e.getKey())));
        }
    }

    // The subcommands first; after "import", its source, then the dry-run flag.
    @Override
    public List<String> suggest(Invocation inv) {
        String[] args = inv.arguments();
        String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // At the first word the subcommands are filtered by what was typed; later positions are
        // not filtered by the typed text.
        if (args.length <= 1) return SUBS.stream().filter(s -> s.startsWith(prefix)).toList();
        if (args[0].equalsIgnoreCase("import")) {
            // At the third word and beyond after "import", "--dry-run" is always offered.
            return args.length == 2 ? List.of("libertybans") : List.of("--dry-run");
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation inv) {
        // execute does no permission check of its own, so it relies on this method to keep others
        // from running it.
        return inv.source().hasPermission(PERMISSION);
    }
}
