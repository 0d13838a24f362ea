package tech.quavonex.core.companion.fabric.mixin;

import java.util.function.Predicate;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tech.quavonex.core.companion.fabric.QuavonexCoreFabric;

/**
 * Drops chat messages that have a pending drop for their sender. The pending
 * entry is consumed and the broadcast is cancelled before it reaches any player.
 * Messages without a sender are left alone.
 *
 * <p>Registered with priority 100.
 */
@Mixin(value = PlayerList.class, priority = 100)
public abstract class PlayerListChatMixin {

    @Inject(
            method = "broadcastChatMessage("
                    + "Lnet/minecraft/network/chat/PlayerChatMessage;"
                    + "Ljava/util/function/Predicate;"
                    + "Lnet/minecraft/server/level/ServerPlayer;"
                    + "Lnet/minecraft/network/chat/ChatType$Bound;"
                    + ")V",
            at = @At("HEAD"),
            cancellable = true)
    private void shottycore$dropTakenMessage(PlayerChatMessage message, Predicate<ServerPlayer> filter,
            ServerPlayer sender, ChatType.Bound type, CallbackInfo ci) {
        // With no sender there is no UUID to match a pending drop against, so the broadcast goes
        // ahead.
        if (sender == null) {
            return;
        }
        // Called exactly once per message and before logging, because consume uses up the pending
        // entry; checking again would see it already gone.
        boolean drop = QuavonexCoreFabric.DROPS.consume(sender.getUUID(), message.signedContent());
        if (QuavonexCoreFabric.DEBUG) {
            QuavonexCoreFabric.LOG.info("[debug] chat from {}: \"{}\" -> {}",
                    sender.getName().getString(),
                    message.signedContent(),
                    drop ? "dropped" : "kept");
        }
        // Cancelling at HEAD stops the broadcast before any player, the sender included, receives
        // the message.
        if (drop) {
            ci.cancel();
        }
    }
}
