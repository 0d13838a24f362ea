// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event;

/** Stand-in helper: holds the cancelled flag for the cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    protected CancellableEvent() {}
    protected CancellableEvent(boolean async) { super(async); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
