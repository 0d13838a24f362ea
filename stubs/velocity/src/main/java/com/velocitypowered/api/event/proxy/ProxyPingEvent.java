// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.server.ServerPing;

public final class ProxyPingEvent {
    private ServerPing ping;

    public ProxyPingEvent(ServerPing ping) { this.ping = ping; }

    public ServerPing getPing() { return ping; }

    /**
     * A null ping is stored here; Velocity rejects it.
     */
    public void setPing(ServerPing ping) { this.ping = ping; }
}
