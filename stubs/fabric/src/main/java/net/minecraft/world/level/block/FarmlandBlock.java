// Stand-in of Minecraft's server classes (net.minecraft.world.level.block.FarmlandBlock), written from QuavonexCore's calls only.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FarmlandBlock extends Block {
    public FarmlandBlock(String id) {
        super(id);
    }

    /** Trampled (or covered): the farmland becomes dirt. */
    public static void turnToDirt(Entity entity, BlockState state, Level level, BlockPos pos) {
        // Minecraft also pushes entities up and posts a game event.
        level.setBlock(pos, Blocks.DIRT.defaultBlockState());
    }
}
