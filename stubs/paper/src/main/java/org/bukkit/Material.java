// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import java.util.Locale;

/** A small set of materials: the ones the plugin names, plus common kit items. */
public enum Material {
    /**
     * Only these materials exist, so lookups of any other Minecraft material give null.
     */
    AIR(0, false), STONE(64, true), DIRT(64, true), GRASS_BLOCK(64, true), OAK_PLANKS(64, true), OAK_LOG(64, true), TORCH(64, true),
    CHEST(64, true), BARRIER(64, true), PACKED_ICE(64, true), BOOK(64, true), COMPASS(64, true), BREAD(64, true),
    COOKED_BEEF(64, true), APPLE(64, true), DIAMOND(64, true), IRON_INGOT(64, true), GOLD_INGOT(64, true), EMERALD(64, true),
    ENDER_PEARL(16, true), WOODEN_SWORD(1, true), STONE_SWORD(1, true), IRON_SWORD(1, true), DIAMOND_SWORD(1, true),
    STONE_PICKAXE(1, true), IRON_PICKAXE(1, true), DIAMOND_PICKAXE(1, true), STONE_AXE(1, true), IRON_AXE(1, true),
    IRON_HELMET(1, true), IRON_CHESTPLATE(1, true), IRON_LEGGINGS(1, true), IRON_BOOTS(1, true), BOW(1, true), ARROW(64, true),
    SHIELD(1, true),
    FARMLAND(64, true), WHEAT(64, true), CARROTS(0, false), POTATOES(0, false), BEETROOTS(0, false), NETHER_WART(64, true),
    COCOA(0, false), SUGAR_CANE(64, true), MELON(64, true), PUMPKIN(64, true), MELON_STEM(0, false), PUMPKIN_STEM(0, false),
    ATTACHED_MELON_STEM(0, false), ATTACHED_PUMPKIN_STEM(0, false), SWEET_BERRY_BUSH(0, false), CAVE_VINES(0, false),
    OAK_DOOR(64, true), SPRUCE_DOOR(64, true), IRON_DOOR(64, true), OAK_TRAPDOOR(64, true), IRON_TRAPDOOR(64, true),
    OAK_FENCE_GATE(64, true), SPRUCE_FENCE_GATE(64, true);

    private final int maxStack;
    private final boolean item;

    Material(int maxStack, boolean item) { this.maxStack = maxStack; this.item = item; }

    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStack; }

    /**
     * Unlike Bukkit, which collapses whitespace runs and strips non-word characters, this stub
     * only turns single spaces into underscores.
     */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try { return valueOf(n.replace(' ', '_')); } catch (IllegalArgumentException e) { return null; }
    }
}
