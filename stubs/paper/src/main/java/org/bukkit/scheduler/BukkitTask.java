// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: a task of the Bukkit scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
