// Stand-in of Minecraft's server classes (net.minecraft.network.chat.TextColor), written from QuavonexCore's calls only.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    /** "#rrggbb" or a colour's name. */
    public static DataResult<TextColor> parseColor(String text) {
        // Needs exactly six hex digits; vanilla takes any shorter hex run after #, such as #fff.
        if (text.startsWith("#") && text.length() == 7) {
            try {
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error("Invalid color value: " + text);
            }
        }
        for (ChatFormatting f : ChatFormatting.values())
            if (f.getName().equals(text.toLowerCase(Locale.ROOT))) return DataResult.success(fromRgb(f.getColor()));
        return DataResult.error("Invalid color name: " + text);
    }
}
