// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    private Location location;
    private boolean invulnerable;
    private int fireTicks;

    public Entity(UUID id, Location location) { this.id = id; this.location = location.clone(); }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public boolean teleport(Entity to) { return teleport(to.getLocation()); }
    /**
     * This completes at once and always with true, where Paper's future may complete later and
     * with false.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int v) { fireTicks = v; }
}
