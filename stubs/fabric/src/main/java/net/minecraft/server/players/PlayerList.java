// Stand-in of Minecraft's server classes (net.minecraft.server.players.PlayerList), written from QuavonexCore's calls only.
package net.minecraft.server.players;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** A player's chat line, to every player. */
    public void broadcastChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound type) {
        broadcastChatMessage(message, p -> true, sender, type);
    }

    private void broadcastChatMessage(PlayerChatMessage message, Predicate<ServerPlayer> filter, ServerPlayer sender, ChatType.Bound type) {
        // Builds a plain "<name> text" system line for each player; vanilla sends the signed
        // message with the chat type's decoration.
        Component line = Component.literal("<").append(type.name()).append(Component.literal("> " + message.signedContent()));
        for (ServerPlayer p : players) if (filter.test(p)) p.sendSystemMessage(line);
    }
}
