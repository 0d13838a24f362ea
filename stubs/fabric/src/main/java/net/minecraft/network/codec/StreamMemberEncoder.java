// Stand-in of Minecraft's server classes (net.minecraft.network.codec.StreamMemberEncoder), written from QuavonexCore's calls only.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buffer);
}
