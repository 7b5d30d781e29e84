// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: a scheduled task that can be cancelled.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
