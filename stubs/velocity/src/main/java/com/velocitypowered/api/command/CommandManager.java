// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    void unregister(CommandMeta meta);

    boolean hasCommand(String alias);

    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
