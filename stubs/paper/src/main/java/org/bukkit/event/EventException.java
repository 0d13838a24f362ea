// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
