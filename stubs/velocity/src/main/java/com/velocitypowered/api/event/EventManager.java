// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {
    void register(Object plugin, Object listener);

    <E> void register(Object plugin, Class<E> eventClass, PostOrder postOrder, EventHandler<E> handler);

    void unregisterListener(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
