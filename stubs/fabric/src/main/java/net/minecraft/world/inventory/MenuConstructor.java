// Stand-in of Minecraft's server classes (net.minecraft.world.inventory.MenuConstructor), written from QuavonexCore's calls only.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
}
