/*
 * Holds players waiting to be sent through a sign, one entry per player UUID, and works through
 * those waits on each tick call. enqueue admits a player only when the queue config switch and the
 * runtime toggle are both on, the player is not already waiting and the sign's queue is under its
 * cap. Entries are ordered by the highest priority the player's permissions grant, then by join
 * time. tick drops stale or timed-out entries, connects entries while their chosen target has free
 * slots, and at a throttled interval shows each remaining player their position. Player-facing
 * work goes through scheduler.entity, and quitting removes the player's entry.
 */
package studio.zaldelio.vserversigns.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.config.QueueSettings;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.scheduler.PlatformScheduler;
import studio.zaldelio.vserversigns.sign.SignManager;

/**
 * Only enqueue is synchronized, so its cap check and insert run under the instance lock, while
 * leave, tick and disable act on the ConcurrentHashMap directly.
 */
public final class QueueService implements Listener {

    /**
     * Outcome of enqueue; only ADDED means an entry was stored and a join message sent.
     */
    public enum QueueResult {
        ADDED, ALREADY_QUEUED, FULL, DISABLED
    }

    private final SignManager manager;
    private final StatusService statuses;
    private final ConnectionService connections;
    private final MessageService messages;
    private final ProfileService profiles;
    private final FeatureToggleService toggles;
    private final PlatformScheduler scheduler;
    private final Supplier<PluginSettings> settings;
    /**
     * A player can wait for at most one sign at a time; per-sign queues are built on demand by
     * filtering entries on signId.
     */
    private final Map<UUID, QueueEntry> queued = new ConcurrentHashMap<>();

    /**
     * Advances by checkIntervalTicks on every tick call rather than by one, so it tracks game
     * ticks only if tick runs once per check interval.
     */
    private volatile long elapsedTicks;
    /**
     * The elapsedTicks value at which the next round of action bar updates is due.
     */
    private volatile long nextUpdate;

    public QueueService(
        SignManager manager,
        StatusService statuses,
        ConnectionService connections,
        MessageService messages,
        ProfileService profiles,
        FeatureToggleService toggles,
        PlatformScheduler scheduler,
        Supplier<PluginSettings> settings
    ) {
        this.manager = manager;
        this.statuses = statuses;
        this.connections = connections;
        this.messages = messages;
        this.profiles = profiles;
        this.toggles = toggles;
        this.scheduler = scheduler;
        this.settings = settings;
    }

    public synchronized QueueResult enqueue(Player player, SignRecord sign) {
        QueueSettings config = settings.get().queue();
        // If either switch is off, the queue is left untouched and DISABLED is returned.
        if (!config.enabled() || !toggles.enabled(FeatureToggleService.Feature.QUEUE)) {
            return QueueResult.DISABLED;
        }
        if (queued.containsKey(player.getUniqueId())) {
            return QueueResult.ALREADY_QUEUED;
        }

        // With maximumPlayersPerSign at 20 and 20 entries already on this sign, members is 20 and
        // the join is refused as FULL; a cap of 0 or less refuses every join.
        long members = queued.values().stream()
            .filter(entry -> entry.signId().equals(sign.id()))
            .count();
        if (members >= config.maximumPlayersPerSign()) {
            return QueueResult.FULL;
        }

        // A priority above 0 selects the premium join message and the PREMIUM tier.
        int priority = priority(player, config);
        // The entry is stored before the message is built so that position(player) finds it; the
        // first player on an empty sign is told position 1.
        queued.put(player.getUniqueId(), new QueueEntry(player.getUniqueId(), sign.id(), System.currentTimeMillis(), priority));
        ServerTarget target = manager.queueTarget(sign);
        messages.send(
            player,
            priority > 0 ? "queue-joined-premium" : "queue-joined",
            Map.of(
                "server", displayName(sign),
                "target", target.target(),
                "pool", pool(sign),
                "position", position(player),
                "tier", tier(priority),
                "priority", priority
            )
        );
        return QueueResult.ADDED;
    }

    /**
     * Returns false when the player had no entry, so the left message is sent only for a real
     * removal; onQuit passes false because the player is leaving.
     */
    public boolean leave(Player player, boolean notify) {
        if (queued.remove(player.getUniqueId()) == null) {
            return false;
        }
        if (notify) {
            messages.send(player, "queue-left");
        }
        return true;
    }

    /**
     * Sorts the player's sign queue with order() on every call and returns the 1-based index, or
     * -1 when not queued. Example: an entry with priority 5 that joined at 200 ranks 1, ahead of a
     * priority-0 entry that joined at 100.
     */
    public int position(Player player) {
        QueueEntry own = queued.get(player.getUniqueId());
        if (own == null) {
            return -1;
        }
        List<QueueEntry> entries = ordered(own.signId());
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).playerId().equals(player.getUniqueId())) {
                return index + 1;
            }
        }
        return -1;
    }

    public int size(String signId) {
        return (int) queued.values().stream().filter(entry -> entry.signId().equals(signId)).count();
    }

    public int totalSize() {
        return queued.size();
    }

    public void sendStatus(Player player) {
        QueueEntry entry = queued.get(player.getUniqueId());
        // An entry whose sign no longer exists is reported as not queued but stays in the map
        // until tick removes it.
        SignRecord sign = entry == null ? null : manager.sign(entry.signId()).orElse(null);
        if (entry == null || sign == null) {
            messages.send(player, "queue-not-queued");
            return;
        }

        ServerTarget target = manager.queueTarget(sign);
        messages.send(
            player,
            "queue-status",
            Map.of(
                "position", position(player),
                "total", size(sign.id()),
                "server", displayName(sign),
                "target", target.target(),
                "pool", pool(sign),
                "tier", tier(entry.priority()),
                "priority", entry.priority()
            )
        );
    }

    /**
     * Runs three passes in order: pruning, dispatching to targets, then throttled action bar
     * updates, each pass seeing the removals of the one before.
     */
    public void tick() {
        QueueSettings config = settings.get().queue();
        // The counter advances even when the queue is disabled, so the update schedule keeps
        // moving.
        elapsedTicks += config.checkIntervalTicks();
        if (!config.enabled() || !toggles.enabled(FeatureToggleService.Feature.QUEUE)) {
            // disable notifies every queued player who is online and empties the queue.
            disable();
            return;
        }

        long now = System.currentTimeMillis();
        Map<String, Integer> remainingSlots = new HashMap<>();
        // Iterates a snapshot so entries can be removed from the live map inside the loop.
        for (QueueEntry entry : new ArrayList<>(queued.values())) {
            Player player = Bukkit.getPlayer(entry.playerId());
            SignRecord sign = manager.sign(entry.signId()).orElse(null);
            // Offline players are dropped silently because there is no one to message.
            if (player == null) {
                queued.remove(entry.playerId());
                continue;
            }
            if (sign == null) {
                queued.remove(entry.playerId());
                scheduler.entity(player, () -> messages.send(player, "queue-sign-removed"));
                continue;
            }
            // With maximumWaitMillis 60000, a player who joined at 1000 times out on the first
            // tick at or after 61000. The entry is removed at once, so the dispatch pass below
            // never sees it; the fallback attempt and any timeout message run later on the
            // player's scheduler.
            if (now - entry.joinedAt() >= config.maximumWaitMillis()) {
                queued.remove(entry.playerId());
                scheduler.entity(player, () -> {
                    if (!tryFallback(player, sign)) {
                        messages.send(player, "queue-timeout");
                    }
                });
            }
        }

        // Groups the surviving entries by sign, each group in priority order, so higher-priority
        // players claim slots first.
        Map<String, List<QueueEntry>> bySign = orderedBySign();
        for (Map.Entry<String, List<QueueEntry>> group : bySign.entrySet()) {
            for (QueueEntry entry : group.getValue()) {
                Player player = Bukkit.getPlayer(entry.playerId());
                SignRecord sign = manager.sign(entry.signId()).orElse(null);
                if (player == null || sign == null) {
                    continue;
                }

                ServerTarget target = manager.selectTarget(sign).orElse(null);
                if (target == null) {
                    // With no selectable target, the rest of this sign's group waits until the
                    // next tick.
                    break;
                }
                // Free slots are computed once per target key per tick and then counted down, so
                // signs sharing a target share one budget. Example: a target at 18 of 20 online
                // gives 2 slots; the third entry routed there is skipped, and later entries of the
                // group are still tried.
                int slots = remainingSlots.computeIfAbsent(target.key(), ignored -> availableSlots(target));
                if (slots <= 0) {
                    continue;
                }
                remainingSlots.put(target.key(), slots - 1);
                // Removed before the connect is scheduled so a later tick cannot dispatch the same
                // player again.
                queued.remove(entry.playerId());
                scheduler.entity(player, () -> {
                    messages.send(player, "queue-ready", Map.of("server", target.target()));
                    connections.connect(player, sign, target);
                });
            }
        }

        // With checkIntervalTicks 20 and updateIntervalTicks 40, elapsedTicks goes 20, 40, 60 and
        // nextUpdate goes 0, 60, 100, so action bars go out on the first tick after reset and on
        // every second tick after that.
        if (elapsedTicks < nextUpdate) {
            return;
        }
        nextUpdate = elapsedTicks + config.updateIntervalTicks();
        for (Map.Entry<String, List<QueueEntry>> group : orderedBySign().entrySet()) {
            List<QueueEntry> entries = group.getValue();
            // Position and total come from the groups rebuilt after dispatch, so they count only
            // players still waiting; entries whose player or sign is missing still count in the
            // total.
            int total = entries.size();
            for (int index = 0; index < total; index++) {
                QueueEntry entry = entries.get(index);
                Player player = Bukkit.getPlayer(entry.playerId());
                SignRecord sign = manager.sign(entry.signId()).orElse(null);
                if (player == null || sign == null) {
                    continue;
                }
                ServerTarget target = manager.queueTarget(sign);
                int position = index + 1;
                scheduler.entity(player, () -> player.sendActionBar(messages.component(
                    "queue-actionbar",
                    Map.of(
                        "position", position,
                        "total", total,
                        "server", displayName(sign),
                        "target", target.target(),
                        "pool", pool(sign),
                        "tier", tier(entry.priority()),
                        "priority", entry.priority()
                    )
                )));
            }
        }
    }

    /**
     * Empties the queue if the feature is now off, and zeroes both counters so the next tick sends
     * action bars straight away.
     */
    public void reset() {
        if (!settings.get().queue().enabled() || !toggles.enabled(FeatureToggleService.Feature.QUEUE)) {
            disable();
        }
        elapsedTicks = 0L;
        nextUpdate = 0L;
    }

    public void disable() {
        // Iterates a copy of the keys; offline players get no message, and the clear after the
        // loop removes every entry whether or not it was messaged.
        for (UUID playerId : List.copyOf(queued.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                scheduler.entity(player, () -> messages.send(player, "queue-disabled"));
            }
        }
        queued.clear();
    }

    /**
     * Runs on the player's scheduler after a timeout. && binds tighter than ||, so
     * allowUnknownConnection only matters when the fallback's cached state is UNKNOWN. Returning
     * the connect result means a failed connect also produces the timeout message.
     */
    private boolean tryFallback(Player player, SignRecord sign) {
        ServerTarget fallback = manager.fallback(sign).orElse(null);
        if (fallback == null) {
            return false;
        }
        ServerState state = statuses.status(fallback).state();
        if (state == ServerState.ONLINE || state == ServerState.UNKNOWN && settings.get().allowUnknownConnection()) {
            return connections.connect(player, sign, fallback);
        }
        return false;
    }

    /**
     * An unreachable target gets 1 slot only when allowUnknownConnection is set and its status has
     * updatedAt 0; otherwise 0. A reachable target with no positive maximum gets 1 slot per tick.
     * Otherwise the slots are maximum minus online, with negative online read as 0 and the result
     * floored at 0: maximum 50 with 47 online gives 3.
     */
    private int availableSlots(ServerTarget target) {
        ServerStatus status = statuses.status(target);
        if (!status.reachable()) {
            return settings.get().allowUnknownConnection() && status.updatedAt() == 0L ? 1 : 0;
        }
        return status.maximum() <= 0 ? 1 : Math.max(0, status.maximum() - Math.max(0, status.online()));
    }

    private List<QueueEntry> ordered(String signId) {
        return queued.values().stream()
            .filter(entry -> entry.signId().equals(signId))
            .sorted(order())
            .toList();
    }

    /**
     * The LinkedHashMap keeps groups in the order their signs are first met while iterating the
     * entries, and each group is then sorted by order().
     */
    private Map<String, List<QueueEntry>> orderedBySign() {
        Map<String, List<QueueEntry>> grouped = new LinkedHashMap<>();
        queued.values().forEach(entry -> grouped.computeIfAbsent(entry.signId(), ignored -> new ArrayList<>()).add(entry));
        grouped.values().forEach(entries -> entries.sort(order()));
        return grouped;
    }

    /**
     * Higher priority comes first, and within a priority the earlier joinedAt wins.
     */
    private static Comparator<QueueEntry> order() {
        return Comparator
            .comparingInt(QueueEntry::priority).reversed()
            .thenComparingLong(QueueEntry::joinedAt);
    }

    /**
     * Takes the highest value among the configured permission keys the player holds, or 0 if none:
     * keys worth 10 and 5, both held, give 10.
     */
    private static int priority(Player player, QueueSettings settings) {
        return settings.priorities().entrySet().stream()
            .filter(entry -> player.hasPermission(entry.getKey()))
            .mapToInt(Map.Entry::getValue)
            .max()
            .orElse(0);
    }

    private String displayName(SignRecord sign) {
        // Fills the display name's <id> placeholder with the sign id.
        return profiles.displayName(sign).replace("<id>", sign.id());
    }

    private static String pool(SignRecord sign) {
        // A sign without a pool shows as "none" in messages.
        return sign.pool() == null ? "none" : sign.pool();
    }

    private static String tier(int priority) {
        return priority > 0 ? "PREMIUM" : "STANDARD";
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        leave(event.getPlayer(), false);
    }

    /**
     * joinedAt is wall-clock milliseconds taken in enqueue, used both for the timeout check and as
     * the ordering tie-breaker.
     */
    private record QueueEntry(UUID playerId, String signId, long joinedAt, int priority) {
    }
}
