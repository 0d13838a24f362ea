// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) { return List.of(); }

    default boolean hasPermission(Invocation invocation) { return true; }

    record Invocation(CommandSource source, String alias, String[] arguments) {
    }
}
