/*
 * Reads the main plugin configuration into one immutable snapshot. load raises each numeric
 * setting to a floor and fills a backing-block material for every server state, using a colored
 * concrete whenever the configured name is missing or unusable. It also collects per-server
 * overrides under lower-cased names and hands the nested sections to the LookDisplaySettings,
 * TelemetrySettings, QueueSettings and InterfaceSettings loaders. The animation layouts come from
 * the caller rather than from the config. The constructor copies all three maps, so later changes
 * to the caller's maps do not show through.
 */
package studio.zaldelio.vserversigns.config;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

import studio.zaldelio.vserversigns.model.ServerState;

public final class PluginSettings {
    private final int statusRefreshTicks;
    private final int pingTimeoutMillis;
    private final int renderCheckTicks;
    private final int integrityCheckTicks;
    private final int maxConcurrentPings;
    /**
     * Held in milliseconds although the config key is in seconds; load multiplies the clamped
     * value by 1000, so 30 becomes 30000.
     */
    private final long velocityAddressRefreshMillis;
    private final long connectCooldownMillis;
    private final boolean allowUnknownConnection;
    private final boolean changeBackingBlocks;
    private final boolean restoreBackingBlock;
    private final boolean waxSigns;
    private final LookDisplaySettings lookDisplay;
    private final TelemetrySettings telemetry;
    private final QueueSettings queue;
    private final InterfaceSettings interfaceSettings;
    private final Map<ServerState, Material> statusBlocks;
    private final Map<ServerState, AnimationLayout> layouts;
    private final Map<String, VelocityServerSettings> velocityServers;

    private PluginSettings(
        final int statusRefreshTicks,
        final int pingTimeoutMillis,
        final int renderCheckTicks,
        final int integrityCheckTicks,
        final int maxConcurrentPings,
        final long velocityAddressRefreshMillis,
        final long connectCooldownMillis,
        final boolean allowUnknownConnection,
        final boolean changeBackingBlocks,
        final boolean restoreBackingBlock,
        final boolean waxSigns,
        final LookDisplaySettings lookDisplay,
        final TelemetrySettings telemetry,
        final QueueSettings queue,
        final InterfaceSettings interfaceSettings,
        final Map<ServerState, Material> statusBlocks,
        final Map<ServerState, AnimationLayout> layouts,
        final Map<String, VelocityServerSettings> velocityServers) {
        this.statusRefreshTicks = statusRefreshTicks;
        this.pingTimeoutMillis = pingTimeoutMillis;
        this.renderCheckTicks = renderCheckTicks;
        this.integrityCheckTicks = integrityCheckTicks;
        this.maxConcurrentPings = maxConcurrentPings;
        this.velocityAddressRefreshMillis = velocityAddressRefreshMillis;
        this.connectCooldownMillis = connectCooldownMillis;
        this.allowUnknownConnection = allowUnknownConnection;
        this.changeBackingBlocks = changeBackingBlocks;
        this.restoreBackingBlock = restoreBackingBlock;
        this.waxSigns = waxSigns;
        this.lookDisplay = lookDisplay;
        this.telemetry = telemetry;
        this.queue = queue;
        this.interfaceSettings = interfaceSettings;
        // Map.copyOf gives unmodifiable copies and throws NullPointerException on a null key or
        // value, so a layouts map holding a null entry makes construction fail.
        this.statusBlocks = Map.copyOf(statusBlocks);
        this.layouts = Map.copyOf(layouts);
        this.velocityServers = Map.copyOf(velocityServers);
    }

    public static PluginSettings load(final FileConfiguration config, final Map<ServerState, AnimationLayout> layouts) {
        final var blocks = new EnumMap<ServerState, Material>(ServerState.class);
        for (final var serverState : ServerState.values()) {
            // The switch expression has no default branch, so it must name every ServerState
            // constant; adding a state will not compile until it gets a fallback here.
            final var fallback = switch (serverState) {
                case ONLINE -> Material.LIME_CONCRETE;
                case FULL -> Material.ORANGE_CONCRETE;
                case OFFLINE -> Material.RED_CONCRETE;
                case MAINTENANCE -> Material.YELLOW_CONCRETE;
                case UNKNOWN -> Material.GRAY_CONCRETE;
            };
            // The fallback's own name is passed as the default string, so a missing key resolves
            // straight to the fallback block.
            final var material = Material.matchMaterial(
                config.getString("status-blocks." + serverState.name(), fallback.name()));
            // Unknown names (null) and materials that are not blocks both give way to the
            // fallback. For example, DIAMOND for OFFLINE ends up as RED_CONCRETE, so every state
            // holds a placeable block.
            blocks.put(serverState, material == null || !material.isBlock() ? fallback : material);
        }

        final var velocity = new HashMap<String, VelocityServerSettings>();
        // Without this section the map stays empty, and velocityServer answers every name with the
        // unset defaults.
        final var section = config.getConfigurationSection("velocity-servers");
        if (section != null) {
            for (final var key : section.getKeys(false)) {
                final var path = "velocity-servers." + key + ".";
                // Keys are lower-cased so that velocityServer can match any casing. Two keys
                // differing only in case collapse into one, and the later one in iteration order
                // wins. An absent max-players becomes -1, and the ping address is trimmed,
                // defaulting to an empty string.
                velocity.put(key.toLowerCase(Locale.ROOT), new VelocityServerSettings(
                    config.getInt(path + "max-players", -1),
                    config.getString(path + "ping-address", "").trim()));
            }
        }

        // Each numeric value is raised to a floor but never capped. For example,
        // status-refresh-ticks 2 becomes 5, a ping timeout of 100 becomes 250, and a negative
        // cooldown becomes 0. The address refresh is clamped in seconds before conversion, so 3
        // gives 5000 ms.
        return new PluginSettings(
            Math.max(5, config.getInt("performance.status-refresh-ticks", 20)),
            Math.max(250, config.getInt("performance.ping-timeout-millis", 800)),
            Math.max(1, config.getInt("performance.render-check-ticks", 2)),
            Math.max(20, config.getInt("performance.integrity-check-ticks", 200)),
            Math.max(1, config.getInt("performance.max-concurrent-pings", 16)),
            Math.max(5L, config.getLong("performance.velocity-address-refresh-seconds", 30L)) * 1000L,
            Math.max(0L, config.getLong("settings.connect-cooldown-millis", 1_500L)),
            config.getBoolean("settings.allow-connect-when-status-unknown", true),
            config.getBoolean("settings.change-backing-blocks", true),
            config.getBoolean("settings.restore-backing-block-on-remove", true),
            config.getBoolean("settings.wax-managed-signs", true),
            LookDisplaySettings.load(config),
            TelemetrySettings.load(config),
            QueueSettings.load(config),
            InterfaceSettings.load(config),
            blocks,
            layouts,
            velocity);
    }

    public int statusRefreshTicks() {
        return this.statusRefreshTicks;
    }

    public int pingTimeoutMillis() {
        return this.pingTimeoutMillis;
    }

    public int renderCheckTicks() {
        return this.renderCheckTicks;
    }

    public int integrityCheckTicks() {
        return this.integrityCheckTicks;
    }

    public int maxConcurrentPings() {
        return this.maxConcurrentPings;
    }

    public long velocityAddressRefreshMillis() {
        return this.velocityAddressRefreshMillis;
    }

    public long connectCooldownMillis() {
        return this.connectCooldownMillis;
    }

    public boolean allowUnknownConnection() {
        return this.allowUnknownConnection;
    }

    public boolean changeBackingBlocks() {
        return this.changeBackingBlocks;
    }

    public boolean restoreBackingBlock() {
        return this.restoreBackingBlock;
    }

    public boolean waxSigns() {
        return this.waxSigns;
    }

    public LookDisplaySettings lookDisplay() {
        return this.lookDisplay;
    }

    public TelemetrySettings telemetry() {
        return this.telemetry;
    }

    public QueueSettings queue() {
        return this.queue;
    }

    public InterfaceSettings interfaceSettings() {
        return this.interfaceSettings;
    }

    /**
     * load stores an entry for every ServerState, so any state yields a block here.
     */
    public Material block(final ServerState serverState) {
        return this.statusBlocks.get(serverState);
    }

    /**
     * The layouts come from the caller, so a state missing from that map returns null.
     */
    public AnimationLayout layout(final ServerState serverState) {
        return this.layouts.get(serverState);
    }

    /**
     * The argument is lower-cased to match the keys stored by load, so it must not be null. An
     * unknown server gets a fresh record with the same -1 and empty-address defaults that load
     * uses for missing keys, never null.
     */
    public VelocityServerSettings velocityServer(final String server) {
        return this.velocityServers.getOrDefault(server.toLowerCase(Locale.ROOT), new VelocityServerSettings(-1, ""));
    }

    public record VelocityServerSettings(int maximumPlayers, String pingAddress) {
    }
}
