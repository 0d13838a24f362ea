// Stand-in of Minecraft's server classes (net.minecraft.stats.Stat), written from QuavonexCore's calls only.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}
