// Stand-in of Minecraft's server classes (net.minecraft.network.chat.ChatType), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

public final class ChatType {
    /** How a chat line is decorated: the sender's shown name. */
    public record Bound(Component name) {}
}
