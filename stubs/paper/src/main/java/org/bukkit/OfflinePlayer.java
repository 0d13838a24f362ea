// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    Player getPlayer();
    boolean isOnline();
    boolean hasPlayedBefore();
}
