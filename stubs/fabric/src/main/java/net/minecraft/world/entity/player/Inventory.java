// Stand-in of Minecraft's server classes (net.minecraft.world.entity.player.Inventory), written from QuavonexCore's calls only.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), four armour slots and the offhand (40). */
public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    private final Player player;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));
    private int selected;
    private int changes;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public List<ItemStack> getNonEquipmentItems() {
        // Read-only here; Minecraft hands out its own slot list, which callers can set into.
        return Collections.unmodifiableList(slots.subList(0, 36));
    }

    public int getFreeSlot() {
        for (int i = 0; i < 36; i++) if (slots.get(i).isEmpty()) return i;
        return -1;
    }

    /** Adds as much of the stack as fits, first onto like stacks; what is left stays in it. */
    public boolean add(ItemStack stack) {
        // Slots are tried strictly from 0 here; Minecraft first tries the selected slot and the
        // offhand for a like stack.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack there = slots.get(i);
            if (!there.isEmpty() && there.sameItemSameComponents(stack)) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                there.setCount(there.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                slots.set(i, stack.split(stack.getMaxStackSize()));
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /**
     * Removes (or, with countOnly, counts) up to maxCount matching items (-1: no limit) from every slot and from
     * the crafting grid given.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> matching, boolean countOnly, int maxCount, Container craft) {
        // The cursor stack is left out here; Minecraft also takes from the open menu's carried
        // stack.
        int total = 0;
        for (Container c : new Container[] {this, craft}) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || !matching.test(s)) continue;
                int take = maxCount < 0 ? s.getCount() : Math.min(s.getCount(), maxCount - total);
                total += take;
                if (!countOnly) c.removeItem(i, take);
                if (maxCount >= 0 && total >= maxCount) return total;
            }
        }
        return total;
    }

    @Override
    public int getContainerSize() {
        return slots.size();
    }

    @Override
    public boolean isEmpty() {
        return slots.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) slots.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        slots.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
        setChanged();
    }

    @Override
    public void setChanged() {
        changes++;
    }

    public int getTimesChanged() {
        return changes;
    }

    @Override
    public boolean stillValid(Player p) {
        // Identity only here; Minecraft instead checks that the player is close enough.
        return p == player;
    }

    @Override
    public void clearContent() {
        Collections.fill(slots, ItemStack.EMPTY);
    }
}
