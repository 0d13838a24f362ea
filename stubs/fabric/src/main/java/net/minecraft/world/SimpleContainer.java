// Stand-in of Minecraft's server classes (net.minecraft.world.SimpleContainer), written from QuavonexCore's calls only.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public int getContainerSize() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return out;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /**
     * Empty here; Minecraft's SimpleContainer tells its listeners of the change.
     */
    public void setChanged() {
    }

    public boolean stillValid(Player player) {
        return true;
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }
}
