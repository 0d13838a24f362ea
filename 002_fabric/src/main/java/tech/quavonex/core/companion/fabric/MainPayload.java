/*
 * Wraps the raw bytes carried on the shottycore:main custom channel in a payload record. CODEC
 * writes the bytes unchanged and reads back everything left in the buffer, so the payload has no
 * length prefix or other framing of its own.
 */
package tech.quavonex.core.companion.fabric;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One custom payload on the shottycore:main channel; `data` is the raw payload bytes. */
public record MainPayload(byte[] data) implements CustomPacketPayload {

  public static final Type<MainPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("shottycore", "main"));

  // the payload takes all remaining bytes of the buffer
  public static final StreamCodec<FriendlyByteBuf, MainPayload> CODEC =
      CustomPacketPayload.codec(
          (payload, buf) -> buf.writeBytes(payload.data()),
          buf -> {
            // An empty buffer yields an empty array, not null.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return new MainPayload(bytes);
          });

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
