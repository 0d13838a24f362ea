// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.networking.v1.PacketSender), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.networking.v1;

/** Passed along with a join; the mod only hands it on. */
public interface PacketSender {}
