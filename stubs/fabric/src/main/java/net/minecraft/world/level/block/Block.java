// Stand-in of Minecraft's server classes (net.minecraft.world.level.block.Block), written from QuavonexCore's calls only.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final Set<TagKey<Block>> tags;
    private final BlockState state = new BlockState(this);

    @SafeVarargs
    public Block(String id, TagKey<Block>... tags) {
        this.id = id;
        this.tags = Set.of(tags);
    }

    public BlockState defaultBlockState() {
        // One state per block here; Minecraft blocks with properties have many states.
        return state;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + id + "}";
    }
}
