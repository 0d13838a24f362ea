// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
    public ServicePriority getPriority() { return priority; }
    public Class<T> getService() { return service; }
}
