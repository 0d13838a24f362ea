// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Receives serverbound custom payloads and sends clientbound ones through a player's connection. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for clientbound play");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        player.connection.sendPayload(id, buf.toByteArray());
    }

    /** Host side: a custom payload arriving from the player's client (or the proxy speaking for it). */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, Identifier id, byte[] data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        var codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (handler == null || codec == null) return false;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(data);
        CustomPacketPayload payload = codec.decode(buf);
        MinecraftServer server = player.level().getServer();
        handler.receive(payload, new Context() {
            public MinecraftServer server() {
                return server;
            }

            public ServerPlayer player() {
                return player;
            }
        });
        return true;
    }

    /** Host side: forget the receivers of an earlier run in the same JVM. */
    public static void clear() {
        RECEIVERS.clear();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Only server() and player() are offered here; Fabric's Context also has responseSender().
     */
    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
