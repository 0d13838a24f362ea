// Stand-in of Minecraft's server classes (net.minecraft.world.item.enchantment.Enchantment), written from QuavonexCore's calls only.
package net.minecraft.world.item.enchantment;

public record Enchantment(String name) {}
