// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy.messages;

import java.util.Objects;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static MinecraftChannelIdentifier create(String namespace, String name) {
        // Only nulls are refused here; Velocity also rejects empty or malformed namespace and name
        // strings.
        return new MinecraftChannelIdentifier(Objects.requireNonNull(namespace), Objects.requireNonNull(name));
    }

    @Override public String getId() { return namespace + ":" + name; }

    @Override public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier m && m.namespace.equals(namespace) && m.name.equals(name);
    }

    @Override public int hashCode() { return getId().hashCode(); }

    @Override public String toString() { return getId(); }
}
