// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender holds the command's permission (any of them, when separated by ';'). */
    public boolean testPermissionSilent(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        return false;
    }

    /** As {@link #testPermissionSilent}, telling the sender when not. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage(Component.text("You may not use this command.", NamedTextColor.RED));
        return false;
    }
}
