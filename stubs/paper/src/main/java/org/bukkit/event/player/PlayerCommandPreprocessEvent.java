// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A command line a player typed, slash included, before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) { super(player); this.message = message; }

    public String getMessage() { return message; }
    public void setMessage(String m) { message = m; }
}
