// Stand-in of Minecraft's server classes (net.minecraft.network.codec.StreamCodec), written from QuavonexCore's calls only.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
