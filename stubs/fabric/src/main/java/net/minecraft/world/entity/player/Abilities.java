// Stand-in of Minecraft's server classes (net.minecraft.world.entity.player.Abilities), written from QuavonexCore's calls only.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
}
