// Stand-in of Minecraft's server classes (net.minecraft.world.level.block.Blocks), written from QuavonexCore's calls only.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

/** The blocks the project names, and a few plain ones to build a world of. */
public final class Blocks {
    /**
     * Each block holds only the tags listed here; Minecraft's data packs add more, such as stone's
     * base_stone_overworld.
     */
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block DIRT = new Block("dirt");
    public static final Block FARMLAND = new FarmlandBlock("farmland");
    public static final Block WHEAT = new Block("wheat", BlockTags.CROPS, BlockTags.BEE_GROWABLES);
    public static final Block NETHER_WART = new Block("nether_wart");
    public static final Block COCOA = new Block("cocoa");
    public static final Block SUGAR_CANE = new Block("sugar_cane");
    public static final Block MELON = new Block("melon");
    public static final Block PUMPKIN = new Block("pumpkin");
    public static final Block ATTACHED_MELON_STEM = new Block("attached_melon_stem");
    public static final Block ATTACHED_PUMPKIN_STEM = new Block("attached_pumpkin_stem");
    public static final Block OAK_DOOR = new Block("oak_door", BlockTags.DOORS);
    public static final Block OAK_TRAPDOOR = new Block("oak_trapdoor", BlockTags.TRAPDOORS);
    public static final Block OAK_FENCE_GATE = new Block("oak_fence_gate", BlockTags.FENCE_GATES);
}
