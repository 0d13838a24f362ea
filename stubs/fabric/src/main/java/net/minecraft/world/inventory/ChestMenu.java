// Stand-in of Minecraft's server classes (net.minecraft.world.inventory.ChestMenu), written from QuavonexCore's calls only.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** rows x 9 slots of a container, then the player's 27 main and 9 hotbar slots. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(id);
        this.container = container;
        this.rows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public Container getContainer() {
        return container;
    }

    /** Moves a stack between the container part and the player part. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot from = getSlot(index);
        ItemStack stack = from.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Only empty slots are filled, front to back; Minecraft first merges onto like stacks and
        // fills the player part from the end.
        int start = index < rows * 9 ? rows * 9 : 0, end = index < rows * 9 ? slots.size() : rows * 9;
        for (int i = start; i < end; i++) {
            Slot to = getSlot(i);
            if (to.getItem().isEmpty() && to.mayPlace(stack)) {
                to.set(stack);
                from.set(ItemStack.EMPTY);
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
