// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in base of the player events; not every subclass is cancellable in use. */
public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }
    protected PlayerEvent(Player player, boolean async) { super(async); this.player = player; }

    public Player getPlayer() { return player; }
}
