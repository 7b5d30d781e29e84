// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler: runs a task for the region of a location.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
