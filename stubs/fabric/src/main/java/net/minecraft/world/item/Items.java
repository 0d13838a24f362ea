// Stand-in of Minecraft's server classes (net.minecraft.world.item.Items), written from QuavonexCore's calls only.
package net.minecraft.world.item;

/** The items the project and its shipped kit name. */
public final class Items {
    public static final Item AIR = new Item("air", 64);
    public static final Item STRUCTURE_VOID = new Item("structure_void", 64);
    public static final Item CHEST = new Item("chest", 64);
    public static final Item BREAD = new Item("bread", 64);
    public static final Item STONE_SWORD = new Item("stone_sword", 1);
    public static final Item COMPASS = new Item("compass", 64);
}
