// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
