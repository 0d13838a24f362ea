// Stand-in of Minecraft's server classes (net.minecraft.world.entity.Entity), written from QuavonexCore's calls only.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * Sets the fields only; Minecraft also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Component getName() {
        // The class name here; Minecraft gives the custom name or the entity type's name.
        return Component.literal(getClass().getSimpleName());
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
    }

    /** Whether pressure plates and tripwires overlook this entity. */
    public boolean isIgnoringBlockTriggers() {
        return false;
    }
}
