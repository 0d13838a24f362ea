// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final HumanEntity who;

    public InventoryDragEvent(InventoryView view, HumanEntity who) { this.view = view; this.who = who; }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
}
