// Stand-in of Minecraft's server classes (net.minecraft.tags.TagKey), written from QuavonexCore's calls only.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {}
