// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {
    private double health = 20;
    private boolean collidable = true;
    private boolean canPickup = true;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);

    public LivingEntity(UUID id, Location location) {
        super(id, location);
        // MAX_HEALTH is the only attribute ever registered, so getAttribute gives null for any
        // other attribute, while a real player carries many more.
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, 20));
    }

    public double getHealth() { return health; }
    public void setHealth(double v) {
        if (v < 0 || v > getAttribute(Attribute.MAX_HEALTH).getValue()) throw new IllegalArgumentException("Health must be between 0 and max health, but was " + v);
        health = v;
    }
    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean v) { collidable = v; }
    public boolean getCanPickupItems() { return canPickup; }
    public void setCanPickupItems(boolean v) { canPickup = v; }
}
