// Stand-in of Minecraft's server classes (net.minecraft.network.chat.PlayerChatMessage), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

/** A chat line as its sender signed it. */
public record PlayerChatMessage(String signedContent) {}
