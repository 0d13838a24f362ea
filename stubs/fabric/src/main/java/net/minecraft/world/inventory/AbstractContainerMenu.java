// Stand-in of Minecraft's server classes (net.minecraft.world.inventory.AbstractContainerMenu), written from QuavonexCore's calls only.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open window: its slots and the stack on the cursor, and what a click does to them. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int resyncs;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** PICKUP swaps the cursor with the slot, QUICK_MOVE shift-moves, SWAP trades with a hotbar slot (40: offhand), THROW drops. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = getSlot(slotId);
        switch (input) {
            // Whole stacks swap here whatever the button; in Minecraft a left click merges like
            // stacks and a right click splits or places one.
            case PICKUP -> {
                if (!carried.isEmpty() && !slot.mayPlace(carried)) return;
                ItemStack was = slot.getItem();
                slot.set(carried);
                carried = was;
            }
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case SWAP -> {
                ItemStack was = slot.getItem();
                ItemStack other = player.getInventory().getItem(button);
                if (!other.isEmpty() && !slot.mayPlace(other)) return;
                slot.set(other);
                player.getInventory().setItem(button, was);
            }
            case THROW -> slot.container.removeItem(slot.getContainerSlot(), button == 1 ? 64 : 1);
            default -> {}
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void sendAllDataToRemote() {
        // Only counts here; Minecraft sends the slots and cursor to the client.
        resyncs++;
    }

    public void broadcastChanges() {
        resyncs++;
    }

    /** How often the client was brought up to date. */
    public int getResyncs() {
        return resyncs;
    }

    public void slotsChanged(Container container) {
    }

    public void removed(Player player) {
        // What does not fit is lost here; Minecraft drops it.
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }
}
