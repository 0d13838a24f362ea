// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityInteractEvent extends CancellableEvent {
    private final Entity entity;
    private final Block block;

    public EntityInteractEvent(Entity entity, Block block) { this.entity = entity; this.block = block; }

    public Entity getEntity() { return entity; }
    public Block getBlock() { return block; }
}
