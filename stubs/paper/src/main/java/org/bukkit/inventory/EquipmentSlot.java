// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
