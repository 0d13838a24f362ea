// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event;

/** Base of every event; the plugin manager hands it to the listeners. */
public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private final boolean async;

    protected Event() { this(false); }
    /**
     * No handler list is kept, while every Bukkit event also declares getHandlers.
     */
    protected Event(boolean async) { this.async = async; }

    public boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
