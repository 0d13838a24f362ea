// Stand-in of Minecraft's server classes (net.minecraft.world.entity.Relative), written from QuavonexCore's calls only.
package net.minecraft.world.entity;

/** Which parts of a teleport are relative to where the entity stands. */
public enum Relative { X, Y, Z, Y_ROT, X_ROT }
