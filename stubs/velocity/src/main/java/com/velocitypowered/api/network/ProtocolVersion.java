// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.network;

/** Protocol numbers as the stand-in knows them; an unlisted number is UNKNOWN. */
public enum ProtocolVersion {
    UNKNOWN(-1, "Unknown"),
    MINECRAFT_1_8(47, "1.8.9"),
    MINECRAFT_1_12_2(340, "1.12.2"),
    MINECRAFT_1_16_5(754, "1.16.5"),
    MINECRAFT_1_19(759, "1.19"),
    MINECRAFT_1_20_4(765, "1.20.4"),
    MINECRAFT_1_21(767, "1.21.1"),
    MINECRAFT_1_21_4(769, "1.21.4"),
    MINECRAFT_1_21_8(772, "1.21.8");

    private final int protocol;
    private final String name;

    ProtocolVersion(int protocol, String name) {
        this.protocol = protocol;
        this.name = name;
    }

    /**
     * Velocity's enum lists every release, so protocol numbers it resolves that fall between these
     * constants come back UNKNOWN here.
     */
    public static ProtocolVersion getProtocolVersion(int protocol) {
        for (ProtocolVersion v : values()) if (v.protocol == protocol) return v;
        return UNKNOWN;
    }

    public int getProtocol() { return protocol; }

    public boolean isUnknown() { return this == UNKNOWN; }

    public String getMostRecentSupportedVersion() { return name; }

    public boolean noLessThan(ProtocolVersion other) { return protocol >= other.protocol; }
}
