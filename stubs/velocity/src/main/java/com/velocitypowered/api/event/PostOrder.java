// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event;

public enum PostOrder {
    LAST(Short.MIN_VALUE);

    private final short priority;

    PostOrder(int priority) { this.priority = (short) priority; }

    public short priority() { return priority; }
}
