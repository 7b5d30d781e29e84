// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: runs a task while its entity is present.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
