// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.event.player.UseBlockCallback), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(all -> (p, l, h, hit) -> {
        for (UseBlockCallback c : all) {
            InteractionResult r = c.interact(p, l, h, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hit);
}
