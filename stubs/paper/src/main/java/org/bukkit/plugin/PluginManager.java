// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Plugins by name, permissions, and the event handlers. */
public class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }
    public void addPermission(Permission perm) {
        if (permissions.putIfAbsent(perm.getName().toLowerCase(Locale.ROOT), perm) != null)
            throw new IllegalArgumentException("The permission " + perm.getName() + " is already defined");
    }

    /** Registers every method marked {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registers even while the plugin is disabled, where Bukkit throws
        // IllegalPluginAccessException.
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        for (Method m : listener.getClass().getDeclaredMethods()) if (!methods.contains(m)) methods.add(m);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // Methods with a wrong signature are skipped silently here, where Bukkit logs each one
            // as an invalid EventHandler signature.
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            registerEvent(type, listener, eh.priority(), (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            }, plugin, eh.ignoreCancelled());
        }
    }

    /**
     * Like registerEvents, this takes no note of a disabled plugin, where Bukkit throws
     * IllegalPluginAccessException.
     */
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** Calls the handlers of this event's type by priority, LOWEST first; a failing handler is logged. */
    public void callEvent(Event event) {
        // No thread check is made here; Bukkit throws IllegalStateException when a synchronous
        // event is fired off the main thread or an asynchronous one on it.
        List<Handler> order = new ArrayList<>(handlers);
        order.sort(Comparator.comparingInt(h -> h.priority().ordinal()));
        for (Handler h : order) {
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Throwable t) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + h.plugin().getName(), t instanceof EventException && t.getCause() != null ? t.getCause() : t);
            }
        }
    }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }
}
