// Stand-in of Minecraft's server classes (net.minecraft.world.inventory.InventoryMenu), written from QuavonexCore's calls only.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own window: a 2x2 crafting grid and the inventory. */
public class InventoryMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(4);

    public InventoryMenu(Inventory inventory) {
        super(0);
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i));
        // Laid out in inventory order; Minecraft's menu has a result slot and a different slot
        // order.
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i));
    }

    public SimpleContainer getCraftSlots() {
        return craftSlots;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
