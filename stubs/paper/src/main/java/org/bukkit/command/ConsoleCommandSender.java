// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
