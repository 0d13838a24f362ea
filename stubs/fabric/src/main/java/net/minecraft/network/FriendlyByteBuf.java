// Stand-in of Minecraft's server classes (net.minecraft.network.FriendlyByteBuf), written from QuavonexCore's calls only.
package net.minecraft.network;

import java.util.Arrays;

/** A growable byte buffer with a read position. */
public class FriendlyByteBuf {
    private byte[] bytes;
    private int written, read;

    public FriendlyByteBuf() {
        this(new byte[0]);
    }

    /**
     * The game's buffer wraps a Netty ByteBuf; this stub copies data into a plain array.
     */
    public FriendlyByteBuf(byte[] data) {
        bytes = data.clone();
        written = data.length;
    }

    public FriendlyByteBuf writeBytes(byte[] data) {
        if (written + data.length > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(16, (written + data.length) * 2));
        System.arraycopy(data, 0, bytes, written, data.length);
        written += data.length;
        return this;
    }

    public int readableBytes() {
        return written - read;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes");
        System.arraycopy(bytes, read, into, 0, into.length);
        read += into.length;
        return this;
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, read, written);
    }
}
