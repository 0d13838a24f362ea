// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.permissions;

/**
 * Holds only the name and value; Bukkit's also carries the permissible and its attachment.
 */
public record PermissionAttachmentInfo(String permission, boolean value) {
    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
