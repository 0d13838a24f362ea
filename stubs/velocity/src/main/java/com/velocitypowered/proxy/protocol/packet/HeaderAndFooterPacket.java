// Stand-in of the Velocity proxy's tab list header and footer packet (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.protocol.packet;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.proxy.protocol.MinecraftPacket;
import com.velocitypowered.proxy.protocol.packet.chat.ComponentHolder;

import net.kyori.adventure.text.Component;

/** The text above and below the tab list. */
public final class HeaderAndFooterPacket implements MinecraftPacket {
    /**
     * Nothing here encodes or decodes; Velocity's packet writes both components to the wire.
     */
    private final ComponentHolder header;
    private final ComponentHolder footer;

    public HeaderAndFooterPacket(ComponentHolder header, ComponentHolder footer) {
        this.header = header;
        this.footer = footer;
    }

    /** The stand-in keeps text as components, so the version changes nothing here. */
    public static HeaderAndFooterPacket create(Component header, Component footer, ProtocolVersion version) {
        return new HeaderAndFooterPacket(new ComponentHolder(header), new ComponentHolder(footer));
    }

    public ComponentHolder getHeader() { return header; }

    public ComponentHolder getFooter() { return footer; }
}
