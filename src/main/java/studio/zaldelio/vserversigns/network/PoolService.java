/*
 * Loads named server pools from pools.yml and chooses a backend in a pool using statuses supplied
 * by StatusService. reload() builds a fresh immutable map and swaps it in with one volatile write,
 * so readers see either the old set or the new one, never a mix. select() filters usable targets
 * and applies the pool strategy, advancing a per-pool round-robin cursor. preview() predicts a
 * pick without advancing that cursor, and aggregate() merges member statuses into one pool status.
 */
package studio.zaldelio.vserversigns.network;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import studio.zaldelio.vserversigns.model.PoolStrategy;
import studio.zaldelio.vserversigns.model.ServerPool;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.ServerTarget;

public final class PoolService {

    private final JavaPlugin plugin;
    private final StatusService statuses;
    private final File file;
    /**
     * Round-robin counters by pool name, created on first use and pruned on reload to the pools
     * that still exist.
     */
    private final Map<String, AtomicInteger> cursors = new ConcurrentHashMap<>();
    private volatile Map<String, ServerPool> pools = Map.of();

    public PoolService(JavaPlugin plugin, StatusService statuses) {
        this.plugin = plugin;
        this.statuses = statuses;
        this.file = new File(plugin.getDataFolder(), "pools.yml");
        // Copies the bundled default only when the file is absent, so local edits survive; reload
        // reads the file, so it must run after the file is set.
        if (!file.exists()) plugin.saveResource("pools.yml", false);
        reload();
    }

    public void reload() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("pools");
        Map<String, ServerPool> loaded = new LinkedHashMap<>();
        if (root != null) {
            for (String rawName : root.getKeys(false)) {
                // Lower-cased so pool() lookups ignore case; YAML keys that differ only in case
                // collapse into one entry.
                String name = rawName.toLowerCase(Locale.ROOT);
                List<ServerTarget> targets = new ArrayList<>();
                for (String value : root.getStringList(rawName + ".targets")) {
                    // Invalid entries are skipped without a warning; only a pool left with no
                    // targets is logged and dropped.
                    ServerTarget.parse(value).ifPresent(targets::add);
                }
                // A missing or invalid fallback becomes null rather than rejecting the pool.
                ServerTarget fallback = ServerTarget.parse(root.getString(rawName + ".fallback")).orElse(null);
                if (targets.isEmpty()) {
                    plugin.getLogger().warning("Ignored server pool '" + rawName + "' because it has no valid targets.");
                    continue;
                }
                loaded.put(name, new ServerPool(name, PoolStrategy.parse(root.getString(rawName + ".strategy")), targets, fallback));
            }
        }
        this.pools = Map.copyOf(loaded);
        // Cursors of pools that still exist keep counting across reloads.
        cursors.keySet().retainAll(this.pools.keySet());
    }

    public Optional<ServerPool> pool(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(pools.get(name.toLowerCase(Locale.ROOT)));
    }

    public Collection<ServerPool> pools() {
        return pools.values();
    }

    public Set<String> names() {
        return pools.keySet();
    }

    public Collection<ServerTarget> allTargets() {
        Map<String, ServerTarget> unique = new LinkedHashMap<>();
        for (ServerPool pool : pools.values()) {
            // Deduplicates by key, so a backend listed in several pools, in any letter case,
            // appears only once.
            pool.targets().forEach(target -> unique.putIfAbsent(target.key(), target));
            if (pool.fallback() != null) unique.putIfAbsent(pool.fallback().key(), pool.fallback());
        }
        return unique.values();
    }

    public Optional<ServerTarget> select(ServerPool pool, boolean allowUnknown) {
        List<ServerTarget> available = pool.targets().stream()
                .filter(target -> {
                    ServerState state = statuses.status(target).state();
                    // allowUnknown admits never-checked targets; FULL, OFFLINE and every other
                    // state are excluded.
                    return state == ServerState.ONLINE || allowUnknown && state == ServerState.UNKNOWN;
                })
                .toList();
        if (available.isEmpty()) return Optional.empty();
        return switch (pool.strategy()) {
            case FIRST_AVAILABLE -> Optional.of(available.getFirst());
            case RANDOM -> Optional.of(available.get(ThreadLocalRandom.current().nextInt(available.size())));
            case ROUND_ROBIN -> {
                // The cursor grows on every call and floorMod maps it onto the current list, so
                // cursor 7 over 3 available targets picks index 1; the index also stays
                // non-negative after the counter wraps.
                int cursor = cursors.computeIfAbsent(pool.name(), ignored -> new AtomicInteger()).getAndIncrement();
                yield Optional.of(available.get(Math.floorMod(cursor, available.size())));
            }
            // The lowest load wins and ties go to the smaller key, so the pick is stable.
            case LEAST_PLAYERS -> available.stream().min(Comparator
                    .comparingDouble((ServerTarget target) -> load(statuses.status(target)))
                    .thenComparing(ServerTarget::key));
        };
    }

    /** Preview does not advance the round-robin cursor; select does. */
    public Optional<ServerTarget> preview(ServerPool pool) {
        // Unlike select, only OFFLINE targets are dropped, and if every target is offline the full
        // list is used, so a non-empty pool always previews something.
        List<ServerTarget> known = pool.targets().stream()
                .filter(target -> statuses.status(target).state() != ServerState.OFFLINE)
                .toList();
        List<ServerTarget> candidates = known.isEmpty() ? pool.targets() : known;
        if (candidates.isEmpty()) return Optional.empty();
        return switch (pool.strategy()) {
            case FIRST_AVAILABLE -> Optional.of(candidates.getFirst());
            // Previews the first candidate rather than drawing one, so repeated previews agree.
            case RANDOM -> Optional.of(candidates.getFirst());
            case ROUND_ROBIN -> {
                // Reads without incrementing, though computeIfAbsent still creates a zero cursor
                // for a pool not seen before.
                int cursor = cursors.computeIfAbsent(pool.name(), ignored -> new AtomicInteger()).get();
                yield Optional.of(candidates.get(Math.floorMod(cursor, candidates.size())));
            }
            case LEAST_PLAYERS -> candidates.stream().min(Comparator
                    .comparingDouble((ServerTarget target) -> load(statuses.status(target)))
                    .thenComparing(ServerTarget::key));
        };
    }

    /** Sums reachable backends; when none respond, reports the first known failure reason. */
    public ServerStatus aggregate(ServerPool pool) {
        List<ServerStatus> values = pool.targets().stream().map(statuses::status).toList();
        List<ServerStatus> reachable = values.stream().filter(ServerStatus::reachable).toList();
        if (reachable.isEmpty()) {
            // With nothing reachable, a single never-checked member makes the pool UNKNOWN instead
            // of OFFLINE.
            if (values.stream().anyMatch(status -> status.updatedAt() == 0L)) {
                return ServerStatus.unknown();
            }
            String reason = values.stream().map(ServerStatus::failureReason)
                    .filter(value -> !value.isBlank()).findFirst().orElse("unreachable");
            return ServerStatus.offline(reason, values.stream().mapToLong(ServerStatus::latencyMillis).max().orElse(-1L));
        }
        int online = reachable.stream().mapToInt(status -> Math.max(0, status.online())).sum();
        // A total limit needs a limit from every reachable member: 20 and 50 give 70, but 20 and
        // -1 give -1.
        int maximum = reachable.stream().allMatch(status -> status.maximum() > 0)
                ? reachable.stream().mapToInt(ServerStatus::maximum).sum()
                : -1;
        // Best latency among the reachable members that measured one, or -1 if none did.
        long latency = reachable.stream().mapToLong(ServerStatus::latencyMillis).filter(value -> value >= 0L).min().orElse(-1L);
        long updatedAt = reachable.stream().mapToLong(ServerStatus::updatedAt).max().orElse(System.currentTimeMillis());
        String motd = reachable.stream().map(ServerStatus::motd).filter(value -> !value.isBlank()).findFirst().orElse("");
        return new ServerStatus(true, online, maximum, motd, updatedAt, latency, "");
    }

    private static double load(ServerStatus status) {
        // A known limit gives a fill fraction, so 10 of 20 is 0.5; otherwise the raw count is
        // used, so 3 players on a server without a limit rank above 10 of 20.
        if (status.maximum() > 0) return (double) Math.max(0, status.online()) / status.maximum();
        return Math.max(0, status.online());
    }
}
