// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {
    private final Player player;
    private final LoginStatus status;

    public DisconnectEvent(Player player, LoginStatus status) {
        this.player = player;
        this.status = status;
    }

    public Player getPlayer() { return player; }

    public LoginStatus getLoginStatus() { return status; }

    /**
     * Velocity has more statuses, such as CONFLICTING_LOGIN.
     */
    public enum LoginStatus { SUCCESSFUL_LOGIN, CANCELLED_BY_PROXY }
}
