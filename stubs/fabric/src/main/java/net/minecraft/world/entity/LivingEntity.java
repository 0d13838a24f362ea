// Stand-in of Minecraft's server classes (net.minecraft.world.entity.LivingEntity), written from QuavonexCore's calls only.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    private int fireTicks;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        // Fixed here; Minecraft reads the max health attribute.
        return 20;
    }

    public int getRemainingFireTicks() {
        return fireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public void clearFire() {
        fireTicks = 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }
}
