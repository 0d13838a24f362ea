// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }

    /**
     * Unlike Bukkit, which throws InvalidConfigurationException when the top level is not a map,
     * this stub leaves the configuration empty, and it keeps no comments from the text.
     */
    public void loadFromString(String text) {
        map.clear();
        Object root = yaml().load(text);
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override public String saveToString() {
        Map<String, Object> m = toMap();
        return m.isEmpty() ? "" : yaml().dump(m);
    }

    /** The file's values; an empty configuration when it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.isFile()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(new String(readAll(reader)));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }

    private static char[] readAll(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
        return sb.toString().toCharArray();
    }
}
