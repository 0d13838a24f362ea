// Stand-in of the Velocity proxy's packet type (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.protocol;

/** A packet the proxy knows by its class; the stand-in writes packets to a player's channel as objects. */
public interface MinecraftPacket {
}
