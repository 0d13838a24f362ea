// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST(Short.MAX_VALUE), EARLY(16384), NORMAL(0), LATE(-16384), LAST(Short.MIN_VALUE);

    private final short priority;

    PostOrder(int priority) { this.priority = (short) priority; }

    public short priority() { return priority; }
}
