// Stand-in of Minecraft's server classes (net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket), written from QuavonexCore's calls only.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Tells a client what block stands at a position now. */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<Object> {
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this(pos, level.getBlockState(pos));
    }
}
