// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;

public class FoodLevelChangeEvent extends CancellableEvent {
    private final HumanEntity entity;
    /**
     * The level is fixed, while Bukkit's event also has setFoodLevel.
     */
    private final int level;

    public FoodLevelChangeEvent(HumanEntity entity, int level) { this.entity = entity; this.level = level; }

    public HumanEntity getEntity() { return entity; }
    public int getFoodLevel() { return level; }
}
