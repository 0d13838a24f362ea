// Stand-in of Minecraft's server classes (net.minecraft.world.level.material.FluidState), written from QuavonexCore's calls only.
package net.minecraft.world.level.material;

/**
 * Accessors here are source() and amount(); Minecraft's are isSource() and getAmount().
 */
public record FluidState(boolean source, int amount) {}
