// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(all -> (h, p, s) -> all.forEach(l -> l.onPlayReady(h, p, s)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (h, s) -> all.forEach(l -> l.onPlayDisconnect(h, s)));

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
