// Stand-in of Minecraft's server classes (net.minecraft.nbt.CompoundTag), written from QuavonexCore's calls only.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Shallow copy here; the game's copy also copies nested tags.
     */
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        out.values.putAll(values);
        return out;
    }
}
