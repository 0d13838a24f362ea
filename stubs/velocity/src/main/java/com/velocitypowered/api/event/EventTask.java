// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/** A handler's unfinished work: the event waits for it before the next handler runs. */
public final class EventTask {
    private final CompletableFuture<?> future;

    private EventTask(CompletableFuture<?> future) { this.future = future; }

    public static EventTask resumeWhenComplete(CompletableFuture<?> future) { return new EventTask(future); }

    public CompletableFuture<?> future() { return future; }
}
