// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of the clicked inventory; hotbarButton is -1 unless a number key was pressed. */
public class InventoryClickEvent extends CancellableEvent {
    /**
     * There is no click type, action or raw slot, which Bukkit's click event also carries.
     */
    private final InventoryView view;
    private final HumanEntity who;
    private final Inventory clicked;
    private final int slot;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, HumanEntity who, Inventory clicked, int slot, int hotbarButton) {
        this.view = view; this.who = who; this.clicked = clicked; this.slot = slot; this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public Inventory getClickedInventory() { return clicked; }
    public int getSlot() { return slot; }
    public int getHotbarButton() { return hotbarButton; }
    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }
    public ItemStack getCursor() { return who.getItemOnCursor(); }
}
