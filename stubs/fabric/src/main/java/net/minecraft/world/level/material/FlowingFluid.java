// Stand-in of Minecraft's server classes (net.minecraft.world.level.material.FlowingFluid), written from QuavonexCore's calls only.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid that spreads; the stand-in world keeps no fluids, so its tick has nothing to move. */
public abstract class FlowingFluid {
    /**
     * Empty; in Minecraft this tick spreads the fluid.
     */
    public void tick(ServerLevel level, BlockPos pos, BlockState block, FluidState fluid) {
    }
}
