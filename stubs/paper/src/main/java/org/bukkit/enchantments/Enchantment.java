// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    /**
     * Only these eight enchantments exist, so any other key looks up as null, unlike the full
     * vanilla registry.
     */
    private static final Map<NamespacedKey, Enchantment> ALL = new ConcurrentHashMap<>();

    public static final Enchantment SHARPNESS = make("sharpness");
    public static final Enchantment PROTECTION = make("protection");
    public static final Enchantment EFFICIENCY = make("efficiency");
    public static final Enchantment UNBREAKING = make("unbreaking");
    public static final Enchantment POWER = make("power");
    public static final Enchantment FORTUNE = make("fortune");
    public static final Enchantment MENDING = make("mending");
    public static final Enchantment FIRE_ASPECT = make("fire_aspect");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) { this.key = key; }

    private static Enchantment make(String name) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name));
        ALL.put(e.key, e);
        return e;
    }

    public static Enchantment byKey(NamespacedKey key) { return ALL.get(key); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}
