// Stand-in of the Velocity proxy's protocol helpers (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.protocol;

/**
 * Only Direction; Velocity's class also holds the wire read and write helpers.
 */
public final class ProtocolUtils {
    private ProtocolUtils() { }

    /** Which way a packet travels: to the server, or to the client. */
    public enum Direction {
        SERVERBOUND,
        CLIENTBOUND
    }
}
