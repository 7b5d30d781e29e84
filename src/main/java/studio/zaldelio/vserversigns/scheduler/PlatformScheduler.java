package studio.zaldelio.vserversigns.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs work through Paper's region-aware schedulers. Paper offers them as well as Folia, so the
 * same calls serve both and no Bukkit scheduler fallback is needed.
 */
public final class PlatformScheduler {

    private final Plugin plugin;

    public PlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Only used for the enable log line; the scheduling below is the same either way. */
    public boolean isFolia() {
        try {
            // The presence of this class is taken as the sign of Folia.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /** The returned task is what callers cancel on disable or reload. */
    public ScheduledTask globalRepeating(Runnable runnable, long delayTicks, long periodTicks) {
        // The delay and the period are in ticks, and the task keeps running until the returned
        // handle is cancelled.
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> runnable.run(), delayTicks, periodTicks);
    }

    public void global(Runnable runnable) {
        // Paper's global scheduler runs this on the next tick, not inline, even when the caller is
        // already on that thread.
        Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run());
    }

    public void globalLater(Runnable runnable, long delayTicks) {
        // The delay is in ticks.
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> runnable.run(), delayTicks);
    }

    /**
     * Runs on the thread that owns the player. The retired callback is null, so if the player has
     * left before the task runs, the work is simply dropped. On disable no task can be scheduled
     * any more, so the work (restoring a player's locked sign view) runs at once.
     */
    public void entity(Player player, Runnable runnable) {
        if (!plugin.isEnabled()) {
            runnable.run();
            return;
        }
        player.getScheduler().run(plugin, task -> runnable.run(), null);
    }

    /** Runs on the thread that owns the region containing the location. */
    public void region(Location location, Runnable runnable) {
        // Work that touches blocks at the location belongs here rather than on the global
        // scheduler.
        Bukkit.getRegionScheduler().run(plugin, location, task -> runnable.run());
    }
}
