// Stand-in of Minecraft's server classes (net.minecraft.world.level.GameType), written from QuavonexCore's calls only.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
