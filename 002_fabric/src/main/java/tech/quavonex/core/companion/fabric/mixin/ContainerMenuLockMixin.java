package tech.quavonex.core.companion.fabric.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tech.quavonex.core.companion.fabric.LockedItems;

/**
 * Hook point for companion-locked items: container clicks go through
 * {@link AbstractContainerMenu#clicked}. If {@link LockedItems} blocks the click
 * for a server player, the click is cancelled.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class ContainerMenuLockMixin {

    /**
     * Cancelling at HEAD skips the whole click, so no item moves at all.
     */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void shottycore$lockedItems(int slotId, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // Client-side players never reach LockedItems. The cast through Object is needed because
        // this mixin class is not an AbstractContainerMenu to the compiler.
        if (player instanceof ServerPlayer sp
                && LockedItems.blocksClick((AbstractContainerMenu) (Object) this, slotId, button, input, sp)) {
            ci.cancel();
        }
    }
}
