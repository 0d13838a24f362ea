/*
 * Loads one YAML document from the data folder and answers typed lookups against it with dotted
 * paths. load() must run before the getters can return anything but the callers' defaults, because
 * root starts as an empty map. Each load parses into a new tree and publishes it with one volatile
 * write. Every getter goes through get(), which walks the path one map level at a time, and then
 * converts the raw SnakeYAML value, falling back to the default when the value is missing or of
 * the wrong kind.
 */
package tech.quavonex.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * One YAML file in the data folder, read with dotted paths such as
 * {@code staff-chat.channels.staff.format}. The file is swapped in whole on
 * each load, so readers on other threads see either the old or the new one.
 */
public final class ConfigFile {

    private final Path file;
    private final String name;
    /**
     * Only ever replaced whole, never changed in place; get() reads it once into a local, so a
     * single lookup walks one tree even if a reload lands mid-walk.
     */
    private volatile Map<?, ?> root = Map.of();

    public ConfigFile(Path dir, String name) {
        this.file = dir.resolve(name);
        this.name = name;
    }

    /**
     * Reads the file, writing the shipped default first when there is none.
     * A file that cannot be read or parsed throws and leaves the old values in place.
     */
    public void load() throws IOException {
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream in = ConfigFile.class.getResourceAsStream("/" + name)) {
                // Without a shipped default the getters keep answering with the callers' defaults.
                if (in == null) { root = Map.of(); return; }
                // Copies the shipped default byte for byte, comments included, then falls through
                // to parse the copy like any existing file.
                Files.copy(in, file);
            }
        }
        Object doc;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // An I/O error propagates as it is, while a syntax error is turned into an IOException
            // below, so callers handle one exception type.
            doc = new Yaml().load(r);
        } catch (YAMLException e) {
            throw new IOException("Broken " + name + ": " + e.getMessage(), e);
        }
        // An empty file reads as no keys; anything but a map at the top is refused.
        if (doc == null) doc = Map.of();
        if (!(doc instanceof Map<?, ?> m)) throw new IOException(name + " must hold keys at the top level");
        // Assigned only after a successful parse, which is what keeps the old tree in place on
        // every failure above.
        root = m;
    }

    /** The raw value at the path (a Map, List, String, Number or Boolean), or null. */
    public Object get(String path) {
        Object node = root;
        // Each segment descends one map; meeting a non-map before the path ends gives null, e.g.
        // "a.b" when a holds a string.
        for (String seg : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            Object next = m.get(seg);
            if (next == null) {
                // Keys YAML reads as numbers or booleans (such as 3:) are matched as text.
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (seg.equals(String.valueOf(e.getKey()))) { next = e.getValue(); break; }
                }
            }
            node = next;
        }
        return node;
    }

    public String string(String path, String def) {
        Object v = get(path);
        // Any non-null value is turned into text, so a number 5 gives "5" and a whole section
        // gives its map text rather than def.
        return v == null ? def : String.valueOf(v);
    }

    public int integer(String path, int def) {
        Object v = get(path);
        // Numbers narrow with intValue, so 2.7 in YAML reads as 2; a quoted "42 " is stripped and
        // parsed, while "4.5" gives def.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try { return Integer.parseInt(s.strip()); }
            catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    public boolean bool(String path, boolean def) {
        Object v = get(path);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) {
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    /** The list at the path as text, in order; empty, never null, when there is none. */
    public List<String> stringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) out.add(String.valueOf(o));
        }
        return out;
    }

    /** The direct child keys of the section at the path, in file order. */
    public Collection<String> keys(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof Map<?, ?> m) {
            // Numeric keys come back as text, such as 3 as "3", which get() can then match through
            // its text fallback.
            for (Object k : m.keySet()) out.add(String.valueOf(k));
        }
        return out;
    }
}
