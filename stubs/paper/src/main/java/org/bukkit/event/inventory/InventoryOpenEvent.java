// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends CancellableEvent {
    private final InventoryView view;
    private final HumanEntity player;

    public InventoryOpenEvent(InventoryView view, HumanEntity player) { this.view = view; this.player = player; }

    public InventoryView getView() { return view; }
    public HumanEntity getPlayer() { return player; }
}
