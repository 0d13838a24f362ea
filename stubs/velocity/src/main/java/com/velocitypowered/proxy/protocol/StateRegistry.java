// Stand-in of the Velocity proxy's protocol states and packet ids (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.protocol;

import java.util.List;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.proxy.protocol.packet.HeaderAndFooterPacket;
import com.velocitypowered.proxy.protocol.packet.chat.SystemChatPacket;

/** The protocol state a connection is in; a stand-in player is in PLAY from login on. */
public enum StateRegistry {
    /**
     * Only PLAY; Velocity also has HANDSHAKE, STATUS, LOGIN and CONFIG.
     */
    PLAY;

    /** The packets the proxy sends a client in PLAY, in the order of their ids (the same for every version). */
    private static final List<Class<? extends MinecraftPacket>> CLIENTBOUND =
            List.of(HeaderAndFooterPacket.class, SystemChatPacket.class);

    public PacketRegistry.ProtocolRegistry getProtocolRegistry(ProtocolUtils.Direction direction, ProtocolVersion version) {
        // Ids are list positions for every version (header 0, chat 1), and serverbound has none,
        // so its lookups always throw; Velocity's ids vary by version.
        return new PacketRegistry.ProtocolRegistry(direction == ProtocolUtils.Direction.CLIENTBOUND ? CLIENTBOUND : List.of());
    }

    public static final class PacketRegistry {
        private PacketRegistry() { }

        /** The packet ids of one direction and version. */
        public static final class ProtocolRegistry {
            private final List<Class<? extends MinecraftPacket>> packets;

            ProtocolRegistry(List<Class<? extends MinecraftPacket>> packets) { this.packets = packets; }

            public int getPacketId(MinecraftPacket packet) {
                int id = packets.indexOf(packet.getClass());
                if (id < 0) throw new IllegalArgumentException("No id for " + packet.getClass().getName());
                return id;
            }
        }
    }
}
