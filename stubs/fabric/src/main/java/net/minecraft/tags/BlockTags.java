// Stand-in of Minecraft's server classes (net.minecraft.tags.BlockTags), written from QuavonexCore's calls only.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CROPS = tag("crops");
    public static final TagKey<Block> BEE_GROWABLES = tag("bee_growables");
    public static final TagKey<Block> DOORS = tag("doors");
    public static final TagKey<Block> TRAPDOORS = tag("trapdoors");
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates");

    private static TagKey<Block> tag(String name) {
        // Minecraft's tag keys also carry the block registry; here only the name is kept.
        return new TagKey<>(Identifier.withDefaultNamespace(name));
    }
}
