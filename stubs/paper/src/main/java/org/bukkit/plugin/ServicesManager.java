// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> all = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit.
        all.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** The highest-priority provider of the service; the earliest among equals. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) all.stream().filter(r -> r.service() == service)
                .max(Comparator.comparingInt((RegisteredServiceProvider<?> r) -> r.priority().ordinal())
                        .thenComparing((a, b) -> all.indexOf(b) - all.indexOf(a)))
                .orElse(null);
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    /**
     * No ServiceUnregisterEvent is fired either.
     */
    public synchronized void unregisterAll(Plugin plugin) { all.removeIf(r -> r.plugin() == plugin); }
}
