// Stand-in of Minecraft's server classes (net.minecraft.network.chat.Component), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
