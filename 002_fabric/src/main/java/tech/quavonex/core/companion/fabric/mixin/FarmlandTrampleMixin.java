/*
 * Hooks the start of FarmlandBlock.turnToDirt and cancels it when the entity behind the change is
 * one that Features.mayTrample refuses, so the block stays farmland.
 */
package tech.quavonex.core.companion.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tech.quavonex.core.companion.fabric.ess.Features;

/**
 * Crop protection: farmland an entity lands on stays farmland unless
 * {@link Features#mayTrample} lets that entity trample it.
 */
@Mixin(FarmlandBlock.class)
public abstract class FarmlandTrampleMixin {

    /**
     * Cancelling at HEAD keeps the farmland. Without an entity the farmland is turned for another
     * reason, such as a block placed on it, and vanilla goes ahead.
     */
    @Inject(method = "turnToDirt", at = @At("HEAD"), cancellable = true)
    private static void shottycore$noTrampling(Entity entity, BlockState state, Level level, BlockPos pos, CallbackInfo ci) {
        // Features.get() can answer null. In that case, as with a null entity, nothing is
        // cancelled and vanilla turns the farmland to dirt.
        Features features = Features.get();
        // Entity and features are both checked before mayTrample is called with them, so neither
        // null reaches that call.
        if (entity != null && features != null && !features.mayTrample(entity)) {
            ci.cancel();
        }
    }
}
