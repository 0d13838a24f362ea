/*
 * Cancels FlowingFluid.tick at its head while the Features world rule "still-water" is on, so
 * vanilla spreading and draining never run; the rule is read on every tick, so toggling it takes
 * effect at once.
 */
package tech.quavonex.core.companion.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tech.quavonex.core.companion.fabric.ess.Features;

/**
 * The "still-water" world rule: while it is enabled, flowing fluids skip their
 * tick, so they stay where they are.
 */
@Mixin(FlowingFluid.class)
public abstract class StillWaterMixin {

    /**
     * The parameters only mirror the target signature; the rule is checked the same way for every
     * level and position.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void shottycore$stillWater(ServerLevel level, BlockPos pos, BlockState block, FluidState fluid, CallbackInfo ci) {
        Features features = Features.get();
        // A null Features means the tick runs normally.
        if (features != null && features.worldRule("still-water")) {
            ci.cancel();
        }
    }
}
