// Stand-in of the Velocity proxy's event manager (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.velocitypowered.api.event.EventHandler;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Calls handlers by priority (higher first), one after another, waiting for each EventTask. */
public final class StandInEvents implements EventManager {
    private static final Logger LOG = LoggerFactory.getLogger("standin-events");

    private record Handler(Object plugin, Object listener, Class<?> type, short priority, Call call) { }

    private interface Call {
        Object run(Object event) throws Exception;
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().name("event-", 0).factory());

    @Override
    public void register(Object plugin, Object listener) {
        Set<String> seen = new HashSet<>();
        int found = 0;
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscribe s = m.getAnnotation(Subscribe.class);
                // Only one-parameter methods count, so a @Subscribe method that also takes a
                // Continuation, which Velocity calls, is skipped here.
                if (s == null || m.getParameterCount() != 1 || !seen.add(m.getName() + m.getParameterTypes()[0].getName())) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m.getParameterTypes()[0], s.priority(), e -> invoke(m, listener, e)));
                found++;
            }
        }
        if (found == 0) LOG.warn("{} has no @Subscribe methods", listener.getClass().getName());
    }

    private static Object invoke(Method m, Object listener, Object event) throws Exception {
        try {
            return m.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception x ? x : new RuntimeException(e.getCause());
        }
    }

    @Override
    public <E> void register(Object plugin, Class<E> eventClass, PostOrder postOrder, EventHandler<E> handler) {
        handlers.add(new Handler(plugin, handler, eventClass, postOrder.priority(), e -> {
            handler.execute(eventClass.cast(e));
            return null;
        }));
    }

    @Override
    public void unregisterListener(Object plugin, Object listener) {
        handlers.removeIf(h -> h.plugin == plugin && h.listener == listener);
    }

    public void unregisterAll(Object plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Runs the handlers for the event on an event thread; the future completes after the last one. */
    public <E> CompletableFuture<E> fire(E event) {
        List<Handler> order = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) order.add(h);
        order.sort(Comparator.comparingInt((Handler h) -> h.priority).reversed());
        if (order.isEmpty()) return CompletableFuture.completedFuture(event);
        return CompletableFuture.supplyAsync(() -> {
            for (Handler h : order) {
                try {
                    if (h.call.run(event) instanceof EventTask task && task.future() != null) task.future().join();
                } catch (Throwable t) {
                    LOG.error("Could not pass {} to {}", event.getClass().getSimpleName(), h.listener.getClass().getName(), t);
                }
            }
            return event;
        }, pool);
    }
}
