// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths; a missing value falls back to the defaults, if set. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
    public ConfigurationSection getDefaults() { return defaults; }

    private Object raw(String path) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection next)) return null;
            s = next;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    public Object get(String path) {
        Object v = raw(path);
        return v != null || defaults == null ? v : defaults.get(path);
    }

    public Object get(String path, Object def) {
        Object v = raw(path);
        return v != null ? v : def;
    }

    public boolean contains(String path) { return get(path) != null; }

    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            ConfigurationSection next = s.map.get(parts[i]) instanceof ConfigurationSection c ? c : null;
            if (next == null) {
                if (value == null) return;
                next = new ConfigurationSection();
                s.map.put(parts[i], next);
            }
            s = next;
        }
        String last = parts[parts.length - 1];
        if (value == null) s.map.remove(last);
        else s.map.put(last, value instanceof Map<?, ?> m ? section(m) : value);
    }

    /** Turns nested maps into sections. */
    public static ConfigurationSection section(Map<?, ?> m) {
        ConfigurationSection s = new ConfigurationSection();
        m.forEach((k, v) -> s.map.put(String.valueOf(k), v instanceof Map<?, ?> mm ? section(mm) : v));
        return s;
    }

    /** Back to nested maps, for saving. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof ConfigurationSection s) for (String sub : s.getKeys(true)) out.add(k + "." + sub);
        });
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object v = def == null ? get(path) : get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) {
        Object v = get(path, null);
        if (v == null) v = get(path);
        return v instanceof Number n ? n.intValue() : v == null ? def : parse(v, def).intValue();
    }

    public long getLong(String path, long def) {
        Object v = get(path, null);
        return v instanceof Number n ? n.longValue() : v == null ? def : parse(v, def).longValue();
    }

    /**
     * Unlike Bukkit, this never reads the defaults section, so a value set only in the defaults
     * reads as 0.
     */
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) {
        Object v = get(path, null);
        return v instanceof Number n ? n.doubleValue() : v == null ? def : parse(v, def).doubleValue();
    }

    /**
     * Unlike Bukkit, where getInt, getLong and getDouble give the default for a string value, this
     * stub parses it, so "5" reads as 5 and "x" as the default.
     */
    private static Number parse(Object v, Number def) {
        try { return Double.parseDouble(String.valueOf(v).trim()); } catch (NumberFormatException e) { return def; }
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }
}
