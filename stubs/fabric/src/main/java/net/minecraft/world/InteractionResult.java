// Stand-in of Minecraft's server classes (net.minecraft.world.InteractionResult), written from QuavonexCore's calls only.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS, FAIL }
