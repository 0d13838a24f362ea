// Stand-in of Minecraft's server classes (net.minecraft.world.inventory.Slot), written from QuavonexCore's calls only.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int index;

    public Slot(Container container, int index) {
        this.container = container;
        this.index = index;
    }

    public int getContainerSlot() {
        return index;
    }

    public ItemStack getItem() {
        return container.getItem(index);
    }

    public void set(ItemStack stack) {
        container.setItem(index, stack);
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        // Asks the container here; Minecraft's base Slot accepts any stack.
        return container.canPlaceItem(index, stack);
    }
}
