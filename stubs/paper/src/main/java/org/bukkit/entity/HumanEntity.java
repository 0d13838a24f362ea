// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * HumanEntity is a class here, while in Bukkit it is an interface the server implements; every
 * value lives in a plain field, and no client is behind it.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView open;
    private ItemStack cursor;
    private GameMode mode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5;

    public HumanEntity(UUID id, String name, Location location) {
        super(id, location);
        this.name = name;
    }

    public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode m) { mode = m; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int v) { food = v; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float v) { saturation = v; }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack it) { cursor = it; }

    /** The view open now: a chest or another player's inventory over one's own, or one's own alone. */
    public InventoryView getOpenInventory() { return open != null ? open : new InventoryView(inventory, inventory); }

    /** Opens it unless a listener cancels the open; an open one is closed first. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        InventoryView view = new InventoryView(inv, inventory);
        InventoryOpenEvent e = new InventoryOpenEvent(view, this);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        open = view;
        return view;
    }

    public void closeInventory() {
        if (open == null) return;
        InventoryView was = open;
        open = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(was, this));
    }
}
