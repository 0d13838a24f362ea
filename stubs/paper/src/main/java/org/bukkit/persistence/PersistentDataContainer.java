// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A stored value of another type gives null here, where Paper throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }

    /** Stand-in helper: the raw entries, for copying and saving. */
    public Map<NamespacedKey, Object> entries() { return values; }
}
