// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
