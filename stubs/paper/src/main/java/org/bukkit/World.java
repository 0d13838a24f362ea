// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class World {
    private final String name;
    private final UUID uid;
    private Location spawn;
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();

    public World(String name, UUID uid) {
        this.name = name;
        this.uid = uid;
        this.spawn = new Location(this, 0.5, 64, 0.5, 0, 0);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public void setSpawnLocation(Location at) { spawn = at.clone(); }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.getDefault()); }
    /**
     * This always returns true, where Bukkit returns false when the rule cannot be set.
     */
    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); return true; }
}
