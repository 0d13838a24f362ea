// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/** Slots of item stacks; null or air is an empty slot. */
public class Inventory {
    /**
     * Inventory is a class here, while Bukkit's Inventory is an interface the server implements.
     */
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public void clear() { java.util.Arrays.fill(slots, null); }
    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        clear();
        System.arraycopy(items, 0, slots, 0, items.length);
    }

    /** Slots that addItem and firstEmpty work on. */
    protected int storageSize() { return slots.length; }

    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(slots, storageSize()); }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (slots[i] == null || slots[i].getType().isAir()) return i;
        return -1;
    }

    /** Fills matching stacks, then empty slots; what did not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i].clone();
            int max = it.getType().getMaxStackSize();
            for (int s = 0; s < storageSize() && it.getAmount() > 0; s++) {
                ItemStack in = slots[s];
                if (in != null && in.isSimilar(it) && in.getAmount() < max) {
                    int move = Math.min(max - in.getAmount(), it.getAmount());
                    in.setAmount(in.getAmount() + move);
                    it.setAmount(it.getAmount() - move);
                }
            }
            while (it.getAmount() > 0) {
                int free = firstEmpty();
                if (free < 0) { left.put(i, it); break; }
                ItemStack put = it.clone();
                put.setAmount(Math.min(max, it.getAmount()));
                slots[free] = put;
                it.setAmount(it.getAmount() - put.getAmount());
            }
        }
        return left;
    }
}
