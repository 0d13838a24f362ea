// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory;

/** What a player has open: the top inventory over their own. */
public record InventoryView(Inventory top, Inventory bottom) {
    /**
     * A plain record, without the title and type that Bukkit's view also has.
     */
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
}
