// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package com.destroystokyo.paper.event.server;

import net.kyori.adventure.text.Component;
import org.bukkit.event.CancellableEvent;

/** A ping from the server list: the MOTD and player counts it is answered with. */
public class PaperServerListPingEvent extends CancellableEvent {
    private Component motd;
    /**
     * The player counts are fixed here with no setters, unlike Paper, whose listeners can change
     * them.
     */
    private final int online;
    private final int max;

    public PaperServerListPingEvent(Component motd, int online, int max) { this.motd = motd; this.online = online; this.max = max; }

    public Component motd() { return motd; }
    public void motd(Component m) { motd = m; }
    public int getNumPlayers() { return online; }
    public int getMaxPlayers() { return max; }
}
