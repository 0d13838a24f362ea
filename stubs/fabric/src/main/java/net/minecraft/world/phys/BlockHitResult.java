// Stand-in of Minecraft's server classes (net.minecraft.world.phys.BlockHitResult), written from QuavonexCore's calls only.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Carries no hit location, miss type or inside flag, unlike Minecraft's.
 */
public record BlockHitResult(BlockPos getBlockPos, Direction getDirection) {}
