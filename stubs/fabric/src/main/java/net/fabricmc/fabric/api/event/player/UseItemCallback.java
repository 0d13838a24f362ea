// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.event.player.UseItemCallback), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = new Event<>(all -> (p, l, h) -> {
        for (UseItemCallback c : all) {
            InteractionResult r = c.interact(p, l, h);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
