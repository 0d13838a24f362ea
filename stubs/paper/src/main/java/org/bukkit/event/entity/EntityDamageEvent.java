// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    private final Entity entity;
    /**
     * The damage is fixed, with no setDamage or cause as in Bukkit.
     */
    private final double damage;

    public EntityDamageEvent(Entity entity, double damage) { this.entity = entity; this.damage = damage; }

    public Entity getEntity() { return entity; }
    public double getDamage() { return damage; }
}
