// Stand-in of Minecraft's server classes (net.minecraft.network.chat.Style), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public Style withColor(TextColor c) {
        return new Style(c, bold, italic, underlined, clickEvent, hoverEvent);
    }

    /**
     * The game uses TextColor.fromLegacyFormat, which keeps the format's name; this keeps only the
     * RGB value.
     */
    public Style withColor(ChatFormatting f) {
        return withColor(TextColor.fromRgb(f.getColor()));
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, underlined, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean b) {
        return new Style(color, bold, b, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean b) {
        return new Style(color, bold, italic, b, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, italic, underlined, e, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, bold, italic, underlined, clickEvent, e);
    }
}
