// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event;

/** Called in declaration order, LOWEST first. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
