// Stand-in of Minecraft's server classes (net.minecraft.world.level.block.entity.BlockEntity), written from QuavonexCore's calls only.
package net.minecraft.world.level.block.entity;

/**
 * Empty, unlike Minecraft's abstract BlockEntity, which keeps its type, position and state.
 */
public class BlockEntity {}
