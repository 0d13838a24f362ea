// Stand-in of Minecraft's server classes (net.minecraft.network.protocol.common.custom.CustomPacketPayload), written from QuavonexCore's calls only.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}

    static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
            StreamMemberEncoder<B, T> encoder, StreamDecoder<B, T> decoder) {
        return new StreamCodec<>() {
            public T decode(B buffer) {
                return decoder.decode(buffer);
            }

            public void encode(B buffer, T value) {
                encoder.encode(value, buffer);
            }
        };
    }
}
