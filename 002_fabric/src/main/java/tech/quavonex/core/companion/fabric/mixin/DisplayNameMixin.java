/*
 * Replaces a player's display name with the nickname held in QuavonexCoreFabric.NICKS for their
 * UUID, before vanilla builds the name.
 */
package tech.quavonex.core.companion.fabric.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tech.quavonex.core.companion.fabric.QuavonexCoreFabric;

/**
 * Shows the name the proxy sent for a player ({@link QuavonexCoreFabric#NICKS}) wherever the
 * server shows their display name, such as chat.
 */
@Mixin(Player.class)
public abstract class DisplayNameMixin {

    /**
     * Without a nickname the call returns the usual name unchanged.
     */
    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
    private void shottycore$nickname(CallbackInfoReturnable<Component> cir) {
        // The double cast is needed because the mixin class is not a Player at compile time; once
        // applied, this is the Player.
        String nick = QuavonexCoreFabric.NICKS.get(((Player) (Object) this).getUUID());
        if (nick != null) {
            // Setting the return value on a cancellable injection ends getDisplayName here,
            // returning the literal nickname.
            cir.setReturnValue(Component.literal(nick));
        }
    }
}
