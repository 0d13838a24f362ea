/*
 * Runs before the server handles each player action packet, and drops the packet when
 * LockedItems.blocksAction refuses that action for the sending player.
 */
package tech.quavonex.core.companion.fabric.mixin;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tech.quavonex.core.companion.fabric.LockedItems;

/**
 * Hook point for companion-locked items outside containers: dropping the held stack or swapping
 * hands arrives as a player action. If {@link LockedItems} blocks it, the action is cancelled.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PlayerActionLockMixin {

    /**
     * Cancelling at HEAD skips the whole action, so the stack stays where it is.
     */
    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void shottycore$lockedItemActions(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        // The listener is reached through a cast via Object, because the mixin is not a
        // ServerGamePacketListenerImpl at compile time. Its player field and the packet's action
        // kind are what blocksAction decides on.
        if (LockedItems.blocksAction(((ServerGamePacketListenerImpl) (Object) this).player, packet.getAction())) {
            ci.cancel();
        }
    }
}
