// Stand-in of Minecraft's server classes (net.minecraft.stats.StatType), written from QuavonexCore's calls only.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StatType<T> {
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
