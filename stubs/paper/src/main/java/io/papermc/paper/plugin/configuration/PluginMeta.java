// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
