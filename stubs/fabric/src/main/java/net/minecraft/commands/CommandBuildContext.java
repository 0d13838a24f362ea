// Stand-in of Minecraft's server classes (net.minecraft.commands.CommandBuildContext), written from QuavonexCore's calls only.
package net.minecraft.commands;

/** What argument types may look up while commands are built; nothing the project reads. */
public interface CommandBuildContext {}
