// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location at;
    private final boolean bed;
    private final boolean anchor;

    public PlayerRespawnEvent(Player player, Location at, boolean bed, boolean anchor) { super(player); this.at = at; this.bed = bed; this.anchor = anchor; }

    public Location getRespawnLocation() { return at; }
    public void setRespawnLocation(Location l) { at = l; }
    public boolean isBedSpawn() { return bed; }
    public boolean isAnchorSpawn() { return anchor; }
}
