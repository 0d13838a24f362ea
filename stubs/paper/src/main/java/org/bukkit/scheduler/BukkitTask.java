// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask also has getOwner and isSync; this stub has neither.
 */
public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
