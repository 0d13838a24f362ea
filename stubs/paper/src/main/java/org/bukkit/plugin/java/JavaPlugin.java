// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin loaded from its plugin.yml; the host calls {@link #init} before onLoad/onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File jar;
    private ClassLoader loader;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /**
     * Public here and callable more than once; Bukkit's init is package-private and run by its
     * plugin class loader as the plugin is constructed.
     */
    public final void init(Server server, PluginMeta meta, File dataFolder, File jar, ClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.jar = jar;
        this.loader = loader;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    /** Enables or disables the plugin, calling onEnable/onDisable as the server does. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return meta.getName(); }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Server getServer() { return server; }
    @Override public final PluginMeta getPluginMeta() { return meta; }

    /** The embedded resource, read from the plugin's own jar (or class path when run from classes). */
    public InputStream getResource(String name) {
        try {
            if (jar == null) return loader.getResourceAsStream(name);
            JarFile jf = new JarFile(jar);
            var entry = jf.getJarEntry(name);
            if (entry == null) { jf.close(); return null; }
            return new java.io.FilterInputStream(jf.getInputStream(entry)) {
                @Override public void close() throws IOException { super.close(); jf.close(); }
            };
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + jar);
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {
            // no defaults then
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e);
        }
    }
}
