// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.event.player.AttackBlockCallback), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = new Event<>(all -> (p, l, h, pos, d) -> {
        for (AttackBlockCallback c : all) {
            InteractionResult r = c.interact(p, l, h, pos, d);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockPos pos, Direction direction);
}
