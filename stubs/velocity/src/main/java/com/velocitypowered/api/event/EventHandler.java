// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event;

public interface EventHandler<E> {
    void execute(E event);
}
