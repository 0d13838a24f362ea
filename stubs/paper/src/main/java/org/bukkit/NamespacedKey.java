// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, nothing here rejects characters that are invalid in a namespace or key.
 */
public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key.toLowerCase(Locale.ROOT)); }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}
