// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The codecs of custom payloads by channel, one registry per direction. */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Fabric's register returns the registered type and codec; this one returns nothing.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
    }

    /** Host side: the codec for a channel, or null. */
    public StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id) {
        return codecs.get(id);
    }

    /** Host side: forget the registrations of an earlier run in the same JVM. */
    public void clear() {
        codecs.clear();
    }
}
