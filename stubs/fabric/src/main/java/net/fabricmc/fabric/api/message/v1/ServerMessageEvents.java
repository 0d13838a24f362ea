// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.message.v1.ServerMessageEvents), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    public static final Event<ChatMessage> CHAT_MESSAGE = new Event<>(all -> (m, s, p) -> all.forEach(l -> l.onChatMessage(m, s, p)));

    @FunctionalInterface
    public interface ChatMessage {
        void onChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }
}
