// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class EntityPickupItemEvent extends CancellableEvent {
    private final LivingEntity entity;
    private final ItemStack item;

    public EntityPickupItemEvent(LivingEntity entity, ItemStack item) { this.entity = entity; this.item = item; }

    public LivingEntity getEntity() { return entity; }
    /**
     * This gives the stack itself, while Bukkit returns the dropped Item entity.
     */
    public ItemStack getItem() { return item; }
}
