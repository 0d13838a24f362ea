// Stand-in of Minecraft's server classes (net.minecraft.world.InteractionHand), written from QuavonexCore's calls only.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
