// Stand-in of the Velocity proxy's chat text holder (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.protocol.packet.chat;

import net.kyori.adventure.text.Component;

/** Text carried by a packet. */
public final class ComponentHolder {
    /**
     * Only the component is kept; Velocity's holder also carries the protocol version.
     */
    private final Component component;

    public ComponentHolder(Component component) { this.component = component; }

    public Component getComponent() { return component; }
}
