// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
