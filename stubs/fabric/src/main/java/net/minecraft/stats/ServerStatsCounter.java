// Stand-in of Minecraft's server classes (net.minecraft.stats.ServerStatsCounter), written from QuavonexCore's calls only.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatsCounter {
    /**
     * Kept in memory only; Minecraft's counter also saves these counts to the world's stats files.
     */
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void increment(Stat<?> stat, int by) {
        values.merge(stat, by, Integer::sum);
    }
}
