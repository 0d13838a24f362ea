// Stand-in of the Velocity proxy's system chat packet (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.protocol.packet.chat;

import com.velocitypowered.proxy.protocol.MinecraftPacket;

/** A chat line from the server (not from a player), e.g. "X joined the game". */
public final class SystemChatPacket implements MinecraftPacket {
    private ComponentHolder component;

    public SystemChatPacket() { }

    /**
     * No ChatType here; Velocity's packet also marks chat or action bar.
     */
    public SystemChatPacket(ComponentHolder component) { this.component = component; }

    public ComponentHolder getComponent() { return component; }
}
