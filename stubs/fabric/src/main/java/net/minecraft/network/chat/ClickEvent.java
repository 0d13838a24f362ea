// Stand-in of Minecraft's server classes (net.minecraft.network.chat.ClickEvent), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}
}
