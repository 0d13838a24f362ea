// Stand-in of Minecraft's server classes (net.minecraft.core.component.DataComponentType), written from QuavonexCore's calls only.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {}
