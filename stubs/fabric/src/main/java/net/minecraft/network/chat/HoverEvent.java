// Stand-in of Minecraft's server classes (net.minecraft.network.chat.HoverEvent), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
