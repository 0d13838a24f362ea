// Stand-in of Minecraft's server classes (net.minecraft.world.inventory.ContainerInput), written from QuavonexCore's calls only.
package net.minecraft.world.inventory;

/** What a click in a container does. */
public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
