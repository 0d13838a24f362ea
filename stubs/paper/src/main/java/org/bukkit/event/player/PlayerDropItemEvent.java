// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends PlayerEvent {
    /**
     * No dropped item is carried, unlike Bukkit's getItemDrop.
     */
    public PlayerDropItemEvent(Player player) { super(player); }
}
