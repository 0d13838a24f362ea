// Stand-in of Minecraft's server classes (net.minecraft.world.phys.EntityHitResult), written from QuavonexCore's calls only.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/**
 * Carries no hit location, unlike Minecraft's.
 */
public record EntityHitResult(Entity getEntity) {}
