/*
 * Queue configuration read from the queue section. The intervals, the maximum wait and the
 * per-sign capacity are raised to floors, and numbers found under a nested section are collected
 * as priorities keyed by permission path.
 */
package studio.zaldelio.vserversigns.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public record QueueSettings(
    boolean enabled,
    boolean queueWhenOffline,
    boolean fallbackWhenOffline,
    int checkIntervalTicks,
    int updateIntervalTicks,
    long maximumWaitMillis,
    int maximumPlayersPerSign,
    Map<String, Integer> priorities) {

    public QueueSettings {
        // The compact constructor replaces the map with an unmodifiable copy, so the record cannot
        // be changed through the caller's map.
        priorities = Map.copyOf(priorities);
    }

    public static QueueSettings load(final FileConfiguration config) {
        final var priorities = new LinkedHashMap<String, Integer>();
        final var section = config.getConfigurationSection("queue.priority-permissions");
        if (section != null) {
            // A deep walk yields dotted paths, so vip: {gold: 10} is stored as "vip.gold" = 10.
            // Section nodes and non-numeric values fail the Number check and are skipped. intValue
            // truncates, so 2.9 becomes 2.
            section.getValues(true).forEach((permission, value) -> {
                if (value instanceof final Number priority) {
                    priorities.put(permission, priority.intValue());
                }
            });
        }
        return new QueueSettings(
            config.getBoolean("queue.enabled", true),
            config.getBoolean("queue.queue-when-offline", false),
            config.getBoolean("queue.fallback-when-offline", true),
            Math.max(5, config.getInt("queue.check-interval-ticks", 10)),
            Math.max(10, config.getInt("queue.update-interval-ticks", 20)),
            Math.max(10L, config.getLong("queue.maximum-wait-seconds", 300L)) * 1000L,
            Math.max(1, config.getInt("queue.maximum-players-per-sign", 200)),
            priorities);
    }
}
