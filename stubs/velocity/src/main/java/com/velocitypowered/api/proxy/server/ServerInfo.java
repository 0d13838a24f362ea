// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public final class ServerInfo {
    private final String name;
    private final InetSocketAddress address;

    /**
     * Null name or address is accepted here, unlike Velocity, which throws NullPointerException.
     */
    public ServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }

    public InetSocketAddress getAddress() { return address; }

    @Override public boolean equals(Object o) {
        return o instanceof ServerInfo s && s.name.equals(name) && s.address.equals(address);
    }

    @Override public int hashCode() { return name.hashCode() * 31 + address.hashCode(); }

    @Override public String toString() { return name + " (" + address + ")"; }
}
