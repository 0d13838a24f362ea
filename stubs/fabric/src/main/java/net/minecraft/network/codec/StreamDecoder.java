// Stand-in of Minecraft's server classes (net.minecraft.network.codec.StreamDecoder), written from QuavonexCore's calls only.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
