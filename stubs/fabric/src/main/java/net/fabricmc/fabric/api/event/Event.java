// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.event.Event), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A list of listeners and the invoker that calls them in order. */
public final class Event<T> {
    /**
     * Fabric's Event also sorts listeners into phases; here they run only in registration order.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invoker;

    public Event(Function<List<T>, T> invoker) {
        this.invoker = invoker;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker.apply(listeners);
    }

    /** Host side: drops the listeners of an earlier run in the same JVM. */
    public void clear() {
        listeners.clear();
    }
}
