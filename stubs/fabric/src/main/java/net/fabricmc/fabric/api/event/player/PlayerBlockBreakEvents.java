// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(all -> (l, p, pos, s, be) -> {
        for (Before c : all) if (!c.beforeBlockBreak(l, p, pos, s, be)) return false;
        return true;
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
