// Stand-in of Minecraft's server classes (net.minecraft.network.RegistryFriendlyByteBuf), written from QuavonexCore's calls only.
package net.minecraft.network;

/**
 * Holds no registry access, unlike vanilla's.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] data) {
        super(data);
    }
}
