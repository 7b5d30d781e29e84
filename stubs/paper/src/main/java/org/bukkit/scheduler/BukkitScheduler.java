// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: the Bukkit main-thread scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
