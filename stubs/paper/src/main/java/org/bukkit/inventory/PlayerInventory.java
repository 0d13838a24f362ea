// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, null); }

    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return held; }
    /**
     * Only stores the slot here; Paper also updates the client's held slot.
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(held);
        return it == null ? new ItemStack(org.bukkit.Material.AIR) : it;
    }
}
