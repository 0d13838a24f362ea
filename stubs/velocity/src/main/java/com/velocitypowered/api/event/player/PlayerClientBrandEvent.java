// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerClientBrandEvent {
    private final Player player;
    private final String brand;

    public PlayerClientBrandEvent(Player player, String brand) {
        this.player = player;
        this.brand = brand;
    }

    public Player getPlayer() { return player; }

    public String getBrand() { return brand; }
}
