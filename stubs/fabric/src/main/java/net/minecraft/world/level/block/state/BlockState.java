// Stand-in of Minecraft's server classes (net.minecraft.world.level.block.state.BlockState), written from QuavonexCore's calls only.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public boolean is(Block other) {
        return block == other;
    }
}
