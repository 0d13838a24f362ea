// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
