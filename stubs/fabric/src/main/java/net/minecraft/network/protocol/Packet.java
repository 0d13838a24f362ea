// Stand-in of Minecraft's server classes (net.minecraft.network.protocol.Packet), written from QuavonexCore's calls only.
package net.minecraft.network.protocol;

/** A packet the server sends to a client. */
public interface Packet<T> {}
