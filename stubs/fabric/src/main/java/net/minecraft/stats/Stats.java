// Stand-in of Minecraft's server classes (net.minecraft.stats.Stats), written from QuavonexCore's calls only.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier LEAVE_GAME = Identifier.withDefaultNamespace("leave_game");
}
