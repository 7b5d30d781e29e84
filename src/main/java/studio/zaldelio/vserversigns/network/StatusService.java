/*
 * Caches the status of each server, keyed by connection mode and target, and refreshes it by
 * pinging endpoints on virtual threads. DIRECT targets are pinged at the address parsed from the
 * target string. VELOCITY targets use a configured ping address or else an endpoint learned from
 * the proxy through discoveredVelocityEndpoint. Ping requests pass through a queue that is drained
 * up to maxConcurrentPings at once, and a request is dropped while one for the same key is queued
 * or running. The first status stored for a key, or one that differs in a rendered field, is
 * reported to the change listener. Player counts can also be patched from proxy replies via
 * updateVelocityCount.
 */
package studio.zaldelio.vserversigns.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.model.SignRecord;

public final class StatusService {

    private final Supplier<PluginSettings> settings;
    private final MinecraftServerPinger pinger = new MinecraftServerPinger();
    /**
     * Keys come from key(), such as "VELOCITY:lobby", so the same name under the two modes is
     * cached separately.
     */
    private final Map<String, ServerStatus> statuses = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> discoveredVelocityEndpoints = new ConcurrentHashMap<>();
    /**
     * Keys of requests that are queued or running; a key leaves this set only when its ping
     * finishes or close runs.
     */
    private final Set<String> activePings = ConcurrentHashMap.newKeySet();
    private final ConcurrentLinkedQueue<PingRequest> pingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Number of ping tasks currently running, compared against maxConcurrentPings in drainQueue.
     */
    private final AtomicInteger concurrentPings = new AtomicInteger();
    private final ExecutorService executor = Executors.newThreadPerTaskExecutor(
        Thread.ofVirtual().name("VServerSigns-Ping-", 0).factory()
    );
    /**
     * Starts as a no-op so storeStatus can always call it without a null check.
     */
    private volatile BiConsumer<ConnectionMode, String> changeListener = (mode, target) -> {
    };
    private volatile boolean closed;

    public StatusService(Supplier<PluginSettings> settings) {
        this.settings = settings;
    }

    public ServerStatus status(SignRecord sign) {
        return status(new ServerTarget(sign.mode(), sign.target()));
    }

    public ServerStatus status(ServerTarget target) {
        // A target that has never been stored gets ServerStatus.unknown(), which is not put into
        // the map.
        return statuses.getOrDefault(key(target.mode(), target.target()), ServerStatus.unknown());
    }

    public void refresh(Collection<SignRecord> signs) {
        refreshTargets(signs.stream().map(sign -> new ServerTarget(sign.mode(), sign.target())).toList());
    }

    /**
     * Builds at most one request per key, keeping the first target seen, and pings them in that
     * order.
     */
    public void refreshTargets(Collection<ServerTarget> targets) {
        Map<String, PingRequest> requests = new LinkedHashMap<>();
        for (ServerTarget target : targets) {
            if (target.mode() == ConnectionMode.DIRECT) {
                // A DIRECT target that does not parse as an endpoint is skipped, not pinged.
                Endpoint.parse(target.target()).ifPresent(endpoint -> {
                    // -1 means no maximum override, since the override is applied only when above
                    // 0.
                    PingRequest request = new PingRequest(ConnectionMode.DIRECT, target.target(), endpoint, -1);
                    requests.putIfAbsent(request.key(), request);
                });
                continue;
            }

            String server = target.target().toLowerCase(Locale.ROOT);
            PluginSettings.VelocityServerSettings velocity = settings.get().velocityServer(server);
            // A non-blank configured ping address takes precedence; if it fails to parse, the
            // endpoint is null and the server is skipped rather than falling back to the
            // discovered one.
            Endpoint endpoint = !velocity.pingAddress().isBlank()
                ? Endpoint.parse(velocity.pingAddress()).orElse(null)
                : discoveredVelocityEndpoints.get(server);
            if (endpoint != null) {
                PingRequest request = new PingRequest(ConnectionMode.VELOCITY, server, endpoint, velocity.maximumPlayers());
                requests.putIfAbsent(request.key(), request);
            }
        }
        requests.values().forEach(this::ping);
    }

    public void setChangeListener(BiConsumer<ConnectionMode, String> listener) {
        changeListener = Objects.requireNonNull(listener, "listener");
    }

    public boolean hasVelocityEndpoint(String server) {
        // True when an endpoint was learned from the proxy or the configured ping address parses.
        String target = server.toLowerCase(Locale.ROOT);
        if (discoveredVelocityEndpoints.containsKey(target)) {
            return true;
        }
        return Endpoint.parse(settings.get().velocityServer(target).pingAddress()).isPresent();
    }

    public long velocityAddressRefreshMillis() {
        return settings.get().velocityAddressRefreshMillis();
    }

    /**
     * The endpoint is stored before pinging so later refreshes reuse it. It is pinged only when no
     * ping address is configured, which takes precedence. A constructor rejection is swallowed and
     * nothing is stored.
     */
    public void discoveredVelocityEndpoint(String server, String host, int port) {
        String target = server.toLowerCase(Locale.ROOT);
        try {
            Endpoint endpoint = new Endpoint(host, port);
            discoveredVelocityEndpoints.put(target, endpoint);
            PluginSettings.VelocityServerSettings velocity = settings.get().velocityServer(target);
            if (velocity.pingAddress().isBlank()) {
                ping(new PingRequest(ConnectionMode.VELOCITY, target, endpoint, velocity.maximumPlayers()));
            }
        } catch (IllegalArgumentException ignored) {
            // Ignore malformed plugin-message data from the proxy.
        }
    }

    /**
     * Only the counts change; withPlayerCount is applied to the cached or unknown status with the
     * configured maximum, and storing through storeStatus lets a changed count reach the change
     * listener.
     */
    public void updateVelocityCount(String server, int online) {
        String target = server.toLowerCase(Locale.ROOT);
        String statusKey = key(ConnectionMode.VELOCITY, target);
        ServerStatus old = statuses.getOrDefault(statusKey, ServerStatus.unknown());
        int configuredMaximum = settings.get().velocityServer(target).maximumPlayers();
        storeStatus(ConnectionMode.VELOCITY, target, old.withPlayerCount(online, configuredMaximum));
    }

    private void ping(PingRequest request) {
        // Claiming the key first means a refresh for a target whose ping is already queued or
        // running is dropped.
        if (closed || !activePings.add(request.key())) {
            return;
        }
        pingQueue.offer(request);
        drainQueue();
    }

    /**
     * Synchronized so the limit check and the counter increment cannot interleave between callers.
     * It is entered from ping and again from each finished task, so with a limit of 4 and 6
     * requests, 4 start, 2 wait, and each completion starts the next.
     */
    private synchronized void drainQueue() {
        if (closed) {
            return;
        }
        int limit = settings.get().maxConcurrentPings();
        while (concurrentPings.get() < limit) {
            PingRequest request = pingQueue.poll();
            if (request == null) {
                return;
            }
            concurrentPings.incrementAndGet();
            executor.execute(() -> {
                try {
                    ServerStatus status = pinger.ping(request.endpoint(), settings.get().pingTimeoutMillis());
                    // The configured maximum replaces the pinged one only for reachable results
                    // with a positive override, which only VELOCITY requests can carry.
                    if (status.reachable() && request.maximumOverride() > 0) {
                        status = new ServerStatus(
                            true,
                            status.online(),
                            request.maximumOverride(),
                            status.motd(),
                            status.updatedAt(),
                            status.latencyMillis(),
                            status.failureReason()
                        );
                    }
                    storeStatus(request.mode(), request.target(), status);
                } finally {
                    concurrentPings.decrementAndGet();
                    activePings.remove(request.key());
                    drainQueue();
                }
            });
        }
    }

    private void storeStatus(ConnectionMode mode, String target, ServerStatus status) {
        ServerStatus previous = statuses.put(key(mode, target), status);
        // The first status for a key always notifies, because there is nothing to compare it with.
        if (previous == null || renderRelevantChanged(previous, status)) {
            changeListener.accept(mode, target);
        }
    }

    /**
     * Changes in reachability, player counts or motd.
     */
    static boolean visiblyChanged(ServerStatus previous, ServerStatus current) {
        return previous.reachable() != current.reachable()
            || previous.online() != current.online()
            || previous.maximum() != current.maximum()
            || !previous.motd().equals(current.motd());
    }

    /**
     * Also counts latency, updatedAt and failure reason, so a new ping result with a different
     * updatedAt notifies even when the counts are unchanged.
     */
    static boolean renderRelevantChanged(ServerStatus previous, ServerStatus current) {
        return visiblyChanged(previous, current)
            || previous.latencyMillis() != current.latencyMillis()
            || previous.updatedAt() != current.updatedAt()
            || !previous.failureReason().equals(current.failureReason());
    }

    public void close() {
        // The flag is set first so ping and drainQueue stop accepting work; nothing shown resets
        // it.
        closed = true;
        pingQueue.clear();
        activePings.clear();
        executor.shutdownNow();
    }

    private static String key(ConnectionMode mode, String target) {
        // Lowercases the target so differently cased names share one cache entry.
        return mode.name() + ':' + target.toLowerCase(Locale.ROOT);
    }

    /**
     * maximumOverride above 0 replaces the maximum reported by the ping when the server is
     * reachable.
     */
    private record PingRequest(ConnectionMode mode, String target, Endpoint endpoint, int maximumOverride) {
        private String key() {
            return StatusService.key(mode, target);
        }
    }
}
