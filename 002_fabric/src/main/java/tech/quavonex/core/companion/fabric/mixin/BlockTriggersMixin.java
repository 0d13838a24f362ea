/*
 * Hooks Entity.isIgnoringBlockTriggers at its head and forces it to return true for a server
 * player whenever Features reports the lobby "pressure-plates" rule for that player; other
 * entities fall through to vanilla logic.
 */
package tech.quavonex.core.companion.fabric.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tech.quavonex.core.companion.fabric.ess.Features;

/**
 * Block triggers such as pressure plates ignore a player while the lobby
 * "pressure-plates" rule applies to that player.
 */
@Mixin(Entity.class)
public abstract class BlockTriggersMixin {

    @Inject(method = "isIgnoringBlockTriggers", at = @At("HEAD"), cancellable = true)
    private void shottycore$platesIgnorePlayers(CallbackInfoReturnable<Boolean> cir) {
        // The Object cast lets the mixin test its target's type; client-side players never match.
        if ((Object) this instanceof ServerPlayer player) {
            Features features = Features.get();
            // A null Features counts as rule off.
            if (features != null && features.lobbyRule("pressure-plates", player)) {
                cir.setReturnValue(true);
            }
        }
    }
}
