// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final PermissionDefault def;

    /**
     * A null default stays null here, where Bukkit falls back to OP.
     */
    public Permission(String name, PermissionDefault def) { this.name = name; this.def = def; }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return def; }
}
