// Stand-in of Minecraft's server classes (net.minecraft.world.Container), written from QuavonexCore's calls only.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();
}
