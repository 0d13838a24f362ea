// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
