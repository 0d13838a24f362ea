// Stand-in of the Velocity proxy's command manager (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.proxy.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Commands by alias. A line the proxy does not run goes on to the player's backend, as on a proxy. */
public final class StandInCommands implements CommandManager {
    private static final Logger LOG = LoggerFactory.getLogger("standin-commands");

    private record Meta(Collection<String> getAliases) implements CommandMeta { }

    private record Entry(CommandMeta meta, Command command) { }

    private final StandInProxy proxy;
    private final Map<String, Entry> byAlias = new ConcurrentHashMap<>();

    StandInCommands(StandInProxy proxy) { this.proxy = proxy; }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        Set<String> aliases = new LinkedHashSet<>(List.of(alias.toLowerCase(Locale.ROOT)));
        return new CommandMeta.Builder() {
            @Override public CommandMeta.Builder aliases(String... more) {
                for (String a : more) aliases.add(a.toLowerCase(Locale.ROOT));
                return this;
            }

            // The plugin is dropped, so metas built here name no owner; Velocity's builder records
            // it for CommandMeta.getPlugin.
            @Override public CommandMeta.Builder plugin(Object p) { return this; }

            @Override public CommandMeta build() { return new Meta(List.copyOf(aliases)); }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Velocity also takes BrigadierCommand and RawCommand; any kind but SimpleCommand is
        // refused here.
        if (!(command instanceof SimpleCommand)) throw new IllegalArgumentException("The stand-in runs SimpleCommands only");
        for (String a : meta.getAliases()) byAlias.put(a, new Entry(meta, command));
    }

    @Override
    public void unregister(CommandMeta meta) {
        byAlias.values().removeIf(e -> e.meta == meta);
    }

    @Override
    public boolean hasCommand(String alias) {
        return byAlias.containsKey(alias.toLowerCase(Locale.ROOT));
    }

    /** Fires CommandExecuteEvent, then runs the command; completes with true when the proxy ran it. */
    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        String line = cmdLine.startsWith("/") ? cmdLine.substring(1) : cmdLine;
        // A line a handler sets through CommandResult.command is ignored and the typed line runs
        // or is forwarded; Velocity runs the replacement.
        return proxy.events().fire(new CommandExecuteEvent(source, line)).thenApply(e -> {
            CommandExecuteEvent.CommandResult result = e.getResult();
            if (result.isForwardToServer()) {
                forward(source, line);
                return false;
            }
            if (!result.isAllowed()) return false;
            if (run(source, line)) return true;
            forward(source, line);
            return false;
        });
    }

    private boolean run(CommandSource source, String line) {
        int space = line.indexOf(' ');
        String alias = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        Entry entry = byAlias.get(alias);
        if (entry == null) return false;
        SimpleCommand cmd = (SimpleCommand) entry.command;
        SimpleCommand.Invocation inv = new SimpleCommand.Invocation(source, alias, arguments(line, space, false));
        if (!cmd.hasPermission(inv)) return false;
        try {
            cmd.execute(inv);
        } catch (Throwable t) {
            LOG.error("Command /{} failed", line, t);
        }
        return true;
    }

    private void forward(CommandSource source, String line) {
        if (source instanceof Player pl) {
            String to = pl.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("no server");
            proxy.print("[" + pl.getUsername() + " -> " + to + "] command: /" + line);
            StandInServer.Backend b = StandInProxy.backend(pl);
            if (b != null && pl instanceof StandInPlayer sp) b.command(sp, line);
        } else {
            proxy.print("[proxy] Unknown command: " + line);
        }
    }

    /** Completions for a partly typed line, as a client's tab key asks for them. */
    public List<String> suggest(CommandSource source, String partLine) {
        String line = partLine.startsWith("/") ? partLine.substring(1) : partLine;
        int space = line.indexOf(' ');
        List<String> out = new ArrayList<>();
        if (space < 0) {
            for (Map.Entry<String, Entry> e : byAlias.entrySet()) {
                SimpleCommand cmd = (SimpleCommand) e.getValue().command;
                if (e.getKey().startsWith(line.toLowerCase(Locale.ROOT))
                        && cmd.hasPermission(new SimpleCommand.Invocation(source, e.getKey(), new String[0]))) out.add(e.getKey());
            }
            out.sort(null);
            return out;
        }
        String alias = line.substring(0, space).toLowerCase(Locale.ROOT);
        Entry entry = byAlias.get(alias);
        if (entry == null) return out;
        SimpleCommand cmd = (SimpleCommand) entry.command;
        SimpleCommand.Invocation inv = new SimpleCommand.Invocation(source, alias, arguments(line, space, true));
        return cmd.hasPermission(inv) ? cmd.suggest(inv) : out;
    }

    /** Words after the alias; while typing, a trailing space starts a new, empty word. */
    private static String[] arguments(String line, int space, boolean typing) {
        String rest = space < 0 ? "" : line.substring(space + 1);
        if (rest.isEmpty() || !typing && rest.isBlank()) return new String[0];
        return rest.split(" ", typing ? -1 : 0);
    }
}
