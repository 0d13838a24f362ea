// Stand-in Paper server host (not part of the Paper API): runs one plugin from its plugin.yml.
package standin.paper;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** An installed plugin that is only present by name (Vault, Votifier, GrimAC, EconomyShopGUI). */
record HookedPlugin(String name, Server server, File folder) implements Plugin, PluginMeta {
    @Override public String getName() { return name; }
    @Override public Logger getLogger() { return Logger.getLogger(name); }
    @Override public File getDataFolder() { return folder; }
    @Override public boolean isEnabled() { return true; }
    @Override public Server getServer() { return server; }
    @Override public PluginMeta getPluginMeta() { return this; }
    /**
     * A fresh empty configuration on each call, so nothing set persists, unlike JavaPlugin's
     * cached config.yml.
     */
    @Override public FileConfiguration getConfig() { return new YamlConfiguration(); }
    @Override public String getVersion() { return "stand-in"; }
    @Override public String getMainClass() { return getClass().getName(); }
}
