// Stand-in of Minecraft's server classes (net.minecraft.world.damagesource.DamageSource), written from QuavonexCore's calls only.
package net.minecraft.world.damagesource;

public record DamageSource(String type) {}
