// Stand-in for Paper's schedulers (Bukkit, global region, region): one queue of tasks that tick() runs on the calling thread when due.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler {
    private final List<Task> queue = new ArrayList<>();
    private long currentTick;
    private long submitted;

    final class Task implements ScheduledTask, BukkitTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final long order;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, long due, long period, long order) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.order = order;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) {
                queue.remove(this);
            }
        }

        @Override
        public boolean isCancelled() { return cancelled; }
    }

    // Safe from any thread; the task runs on the thread that calls tick().
    synchronized Task schedule(Plugin plugin, long delay, long period, Consumer<ScheduledTask> body) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here with this message, not
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(plugin, body, currentTick + delay, period, submitted++);
        queue.add(task);
        return task;
    }

    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = queue.stream().filter(task -> task.due <= currentTick)
                    .sorted(Comparator.<Task>comparingLong(task -> task.due).thenComparingLong(task -> task.order)).toList();
            queue.removeAll(due);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (Throwable e) {
                task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " generated an exception", e);
            }
            if (task.period > 0) {
                synchronized (this) {
                    if (!task.cancelled && task.plugin.isEnabled()) {
                        task.due += task.period;
                        queue.add(task);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        queue.stream().filter(task -> task.plugin == plugin).forEach(task -> task.cancelled = true);
        queue.removeIf(task -> task.cancelled);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, 1, 0, scheduled -> task.run()); }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, 1, 0, task); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, positive(delayTicks), 0, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, positive(initialDelayTicks), positive(periodTicks), task);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored, so region tasks go into the same queue as all others.
        return schedule(plugin, 1, 0, task);
    }

    private static long positive(long ticks) {
        if (ticks <= 0) {
            throw new IllegalArgumentException("Ticks must be positive: " + ticks);
        }
        return ticks;
    }
}
