/*
 * Starts and stops the plugin: on enable it builds the config, status, network, sign, queue and
 * menu services in dependency order, wires listeners and commands, publishes bStats charts and
 * starts repeating tasks on the platform scheduler. Settings live in one volatile field that
 * services read through `() -> settings` suppliers, so replacing it in reloadPlugin reaches every
 * holder without rebuilding them. Status changes come back from StatusService through
 * scheduleTargetRender, which coalesces them per target before asking the renderer to redraw. The
 * metrics snapshot is rebuilt on enable, reload, toggle changes and every status refresh, and the
 * chart callbacks only read that snapshot. scheduleTasks cancels before recreating, so reload and
 * toggle changes can call it again.
 */
package studio.zaldelio.vserversigns;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import studio.zaldelio.vserversigns.command.LeaveQueueCommand;
import studio.zaldelio.vserversigns.command.VSignCommand;
import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.LayoutService;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.gui.AdminMenu;
import studio.zaldelio.vserversigns.integration.PlaceholderIntegration;
import studio.zaldelio.vserversigns.libs.bstats.bukkit.Metrics;
import studio.zaldelio.vserversigns.libs.bstats.charts.AdvancedPie;
import studio.zaldelio.vserversigns.libs.bstats.charts.SimplePie;
import studio.zaldelio.vserversigns.libs.bstats.charts.SingleLineChart;
import studio.zaldelio.vserversigns.listener.SignListener;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.network.ConnectionService;
import studio.zaldelio.vserversigns.network.PoolService;
import studio.zaldelio.vserversigns.network.QueueService;
import studio.zaldelio.vserversigns.network.StatusService;
import studio.zaldelio.vserversigns.network.VelocityBridge;
import studio.zaldelio.vserversigns.scheduler.PlatformScheduler;
import studio.zaldelio.vserversigns.sign.EffectService;
import studio.zaldelio.vserversigns.sign.LookDisplayService;
import studio.zaldelio.vserversigns.sign.SignManager;
import studio.zaldelio.vserversigns.sign.SignRenderer;
import studio.zaldelio.vserversigns.storage.SignRepository;

public final class VServerSignsPlugin extends JavaPlugin {

    /**
     * Plugin identifier handed to the bStats Metrics constructor in setupMetrics.
     */
    private static final int BSTATS_PLUGIN_ID = 33189;

    /**
     * Replaced wholesale by reloadPlugin; volatile makes the new reference visible to any thread
     * that later calls one of the settings suppliers.
     */
    private volatile PluginSettings settings;
    private LayoutService layoutService;
    private MessageService messages;
    private StatusService statuses;
    private PoolService pools;
    private ProfileService profiles;
    private FeatureToggleService featureToggles;
    private VelocityBridge velocity;
    private SignManager signManager;
    private SignRenderer renderer;
    private LookDisplayService lookDisplay;
    private EffectService effects;
    private ConnectionService connections;
    private QueueService queue;
    private PlaceholderIntegration placeholderIntegration;
    private PlatformScheduler scheduler;
    /**
     * Task handles are kept so scheduleTasks and onDisable can cancel them; the optional ones stay
     * null while their feature is off.
     */
    private ScheduledTask renderTask;
    private ScheduledTask refreshTask;
    private ScheduledTask lookDisplayTask;
    private ScheduledTask lockedSignTask;
    private ScheduledTask queueTask;
    /**
     * Keys of target renders already queued but not yet run; a concurrent set lets the change
     * listener add and the scheduled task remove without extra locking.
     */
    private final Set<String> pendingRenders = ConcurrentHashMap.newKeySet();
    /**
     * Placeholder snapshot so the reference is never null; onEnable replaces it with real counts
     * before any chart is registered.
     */
    private final AtomicReference<MetricsSnapshot> metricsSnapshot = new AtomicReference<>(
            new MetricsSnapshot(0, 0, 0, 0, 0, 0, true, true, true, false));

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so getConfig below always has values to
        // read on a first run.
        saveDefaultConfig();
        scheduler = new PlatformScheduler(this);
        layoutService = new LayoutService(this);
        // Layouts must be initialized before PluginSettings.load, which takes the loaded layouts
        // as input.
        layoutService.initialize(getConfig());
        settings = PluginSettings.load(getConfig(), layoutService.layouts());
        messages = new MessageService(this);
        featureToggles = new FeatureToggleService(this);
        // Given a supplier rather than the current settings, so later reloads are seen without
        // recreating the service.
        statuses = new StatusService(() -> settings);
        pools = new PoolService(this, statuses);
        profiles = new ProfileService(this);
        velocity = new VelocityBridge(this, statuses, scheduler);
        velocity.register();
        signManager = new SignManager(scheduler, new SignRepository(this), statuses, pools, () -> settings);
        effects = new EffectService(profiles, featureToggles);
        connections = new ConnectionService(this, velocity, messages, effects);
        queue = new QueueService(signManager, statuses, connections, messages, profiles, featureToggles, scheduler,
                () -> settings);
        // The integration is only created when PlaceholderAPI is enabled at this moment; otherwise
        // the field stays null, which onDisable skips and the metrics report as disabled.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholderIntegration = new PlaceholderIntegration(this, messages, signManager, profiles, queue,
                    featureToggles, () -> settings);
        }
        renderer = new SignRenderer(this, scheduler, signManager, () -> settings, messages, layoutService, profiles,
                featureToggles);
        lookDisplay = new LookDisplayService(this, scheduler, signManager, () -> settings, messages, profiles,
                effects, featureToggles);
        // Lets the look display react whenever the renderer updates a physical sign.
        renderer.signViewListener(lookDisplay::physicalSignUpdated);
        // Set only after the renderer exists, because scheduleTargetRender calls into it.
        statuses.setChangeListener(this::scheduleTargetRender);
        var listener = new SignListener(this, signManager, renderer, statuses, velocity, () -> settings, messages,
                profiles, effects, queue, connections, lookDisplay);
        getServer().getPluginManager().registerEvents(listener, this);
        getServer().getPluginManager().registerEvents(queue, this);
        AdminMenu adminMenu = new AdminMenu(signManager, renderer, profiles, pools, featureToggles, messages,
                () -> settings, this::refreshStatuses, this::applyFeatureToggles);
        getServer().getPluginManager().registerEvents(adminMenu, this);
        VSignCommand executor = new VSignCommand(this, signManager, renderer, listener, messages, profiles, pools,
                queue, adminMenu);
        PluginCommand command = getCommand("vsign");
        // Enabling fails outright if plugin.yml lacks the command; fields from here on stay null,
        // which is why onDisable checks each one.
        if (command == null) {
            throw new IllegalStateException("The vsign command is missing from plugin.yml");
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        PluginCommand leaveQueueCommand = getCommand("leavequeue");
        if (leaveQueueCommand == null) {
            throw new IllegalStateException("The leavequeue command is missing from plugin.yml");
        }
        leaveQueueCommand.setExecutor(new LeaveQueueCommand(queue, messages));
        // Computed before setupMetrics so the first chart read already sees the real sign, pool
        // and profile counts.
        updateMetricsSnapshot();
        setupMetrics();
        // Started last because the tasks call the renderer, look display and queue built above.
        scheduleTasks();
        getLogger().info("Enabled VServerSigns " + getPluginMeta().getVersion() + " on "
                + (scheduler.isFolia() ? "Folia" : "Paper") + " with " + signManager.signs().size()
                + " managed sign(s).");
    }

    @Override
    public void onDisable() {
        // Each step is guarded because onEnable may have thrown partway, leaving later services
        // and tasks unset.
        if (lookDisplay != null) {
            lookDisplay.reset();
        }
        if (renderTask != null) {
            renderTask.cancel();
        }
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (lookDisplayTask != null) {
            lookDisplayTask.cancel();
        }
        if (lockedSignTask != null) {
            lockedSignTask.cancel();
        }
        if (queueTask != null) {
            queueTask.cancel();
        }
        if (velocity != null) {
            velocity.unregister();
        }
        if (statuses != null) {
            statuses.close();
        }
        if (placeholderIntegration != null) {
            placeholderIntegration.close();
        }
    }

    /**
     * Order matters: the config is reread, layouts are reloaded before settings are rebuilt from
     * them, services reload their own data, renderer and look-display state is cleared, tasks
     * restart with possibly new intervals, statuses are re-requested and finally every managed
     * sign is rendered again.
     */
    public void reloadPlugin() {
        reloadConfig();
        layoutService.reload(getConfig());
        settings = PluginSettings.load(getConfig(), layoutService.layouts());
        messages.reload();
        featureToggles.reload();
        pools.reload();
        profiles.reload();
        signManager.reload();
        renderer.invalidateAll();
        lookDisplay.reset();
        queue.reset();
        updateMetricsSnapshot();
        scheduleTasks();
        refreshStatuses();
        signManager.signs().forEach(renderer::render);
    }

    /**
     * Also the body of the repeating refresh task, so the metrics snapshot is rebuilt every
     * statusRefreshTicks; status requests go to all targets locally and to the Velocity targets
     * through the bridge.
     */
    public void refreshStatuses() {
        updateMetricsSnapshot();
        statuses.refreshTargets(signManager.allTargets());
        velocity.requestStatuses(signManager.velocityTargets());
    }

    /**
     * Returns false and leaves the running state untouched when the layout service rejects the
     * template; on success the whole plugin reloads so the new layout takes effect.
     */
    public boolean applyLayoutTemplate(String name) {
        if (!layoutService.applyTemplate(name)) {
            return false;
        }
        reloadPlugin();
        return true;
    }

    public Set<String> layoutTemplates() {
        return layoutService.templateNames();
    }

    public String activeLayoutSource() {
        return layoutService.sourceTemplate();
    }

    /**
     * Existing tasks are cancelled first so repeated calls never leave duplicate timers running;
     * each new task starts after one tick and repeats at the interval taken from the current
     * settings.
     */
    private void scheduleTasks() {
        if (renderTask != null) {
            renderTask.cancel();
        }
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (lookDisplayTask != null) {
            lookDisplayTask.cancel();
        }
        if (lockedSignTask != null) {
            lockedSignTask.cancel();
        }
        if (queueTask != null) {
            queueTask.cancel();
        }
        renderTask = scheduler.globalRepeating(renderer::tick, 1L, settings.renderCheckTicks());
        refreshTask = scheduler.globalRepeating(this::refreshStatuses, 1L, settings.statusRefreshTicks());
        // The look-display tick runs when either look display or locked signs is active, each
        // requiring both its config flag and its feature toggle; for example, with look display
        // off but locked signs on, both this task and the enforcement task below are scheduled.
        if ((settings.lookDisplay().enabled() && featureToggles.enabled(FeatureToggleService.Feature.LOOK_DISPLAY))
                || (settings.lookDisplay().lockedSignEnabled()
                && featureToggles.enabled(FeatureToggleService.Feature.LOCKED_SIGNS))) {
            lookDisplayTask = scheduler.globalRepeating(lookDisplay::tick, 1L,
                    settings.lookDisplay().checkIntervalTicks());
        } else {
            // Cleared so onDisable and the next call do not cancel a task that was already
            // cancelled above.
            lookDisplayTask = null;
        }
        if (settings.lookDisplay().lockedSignEnabled()
                && featureToggles.enabled(FeatureToggleService.Feature.LOCKED_SIGNS)) {
            lockedSignTask = scheduler.globalRepeating(lookDisplay::enforceLockedSigns, 1L,
                    settings.lookDisplay().lockedEnforceIntervalTicks());
        } else {
            lockedSignTask = null;
        }
        if (settings.queue().enabled() && featureToggles.enabled(FeatureToggleService.Feature.QUEUE)) {
            queueTask = scheduler.globalRepeating(queue::tick, 1L, settings.queue().checkIntervalTicks());
        } else {
            queueTask = null;
        }
    }

    /**
     * Called from the admin menu after a toggle changes: it tears down state for features now
     * switched off (queued players, changed backing blocks), then clears render state, reschedules
     * tasks and redraws every sign.
     */
    public void applyFeatureToggles() {
        lookDisplay.reset();
        if (!featureToggles.enabled(FeatureToggleService.Feature.QUEUE)) {
            queue.disable();
        }
        if (!featureToggles.enabled(FeatureToggleService.Feature.BACKING_BLOCKS)) {
            signManager.restoreAllBackingBlocks();
        }
        renderer.invalidateAll();
        scheduleTasks();
        signManager.signs().forEach(renderer::render);
        updateMetricsSnapshot();
    }

    /**
     * Example: mode VELOCITY and target "Lobby" give the key "VELOCITY:lobby"; a second change for
     * "lobby" arriving before the queued task runs is dropped because add returns false.
     */
    private void scheduleTargetRender(ConnectionMode mode, String target) {
        // After disable no new global tasks are queued from late status changes.
        if (!isEnabled()) {
            return;
        }
        // Coalesce status changes: at most one pending render per target.
        String key = mode.name() + ":" + target.toLowerCase(Locale.ROOT);
        if (!pendingRenders.add(key)) {
            return;
        }
        scheduler.global(() -> {
            // The key is removed before rendering, so a change that arrives while this render runs
            // queues a fresh one instead of being lost.
            pendingRenders.remove(key);
            renderer.renderTarget(mode, target);
        });
    }

    /**
     * Every callback reads only the atomic snapshot, so chart collection does not touch the live
     * services.
     */
    private void setupMetrics() {
        Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        metrics.addCustomChart(new SingleLineChart("managed_signs",
                () -> metricsSnapshot.get().signs()));
        metrics.addCustomChart(new SingleLineChart("sign_groups",
                () -> metricsSnapshot.get().groups()));
        metrics.addCustomChart(new AdvancedPie("connection_modes", () -> {
            MetricsSnapshot snapshot = metricsSnapshot.get();
            Map<String, Integer> values = new LinkedHashMap<>();
            // Modes with a count of zero are left out; for example 3 Velocity signs and 0 direct
            // signs report only {"Velocity": 3}.
            if (snapshot.velocitySigns() > 0) {
                values.put("Velocity", snapshot.velocitySigns());
            }
            if (snapshot.directSigns() > 0) {
                values.put("Direct", snapshot.directSigns());
            }
            return values;
        }));
        metrics.addCustomChart(new SimplePie("backing_block_changes",
                () -> metricsSnapshot.get().backingBlocks() ? "Enabled" : "Disabled"));
        metrics.addCustomChart(new SimplePie("look_display",
                () -> metricsSnapshot.get().lookDisplay() ? "Enabled" : "Disabled"));
        metrics.addCustomChart(new SingleLineChart("server_pools",
                () -> metricsSnapshot.get().pools()));
        metrics.addCustomChart(new SingleLineChart("sign_profiles",
                () -> metricsSnapshot.get().profiles()));
        metrics.addCustomChart(new SimplePie("queue_system",
                () -> metricsSnapshot.get().queueEnabled() ? "Enabled" : "Disabled"));
        metrics.addCustomChart(new SimplePie("placeholderapi_hook",
                () -> metricsSnapshot.get().placeholderApi() ? "Enabled" : "Disabled"));
    }

    /**
     * Counts every sign whose mode is not VELOCITY as direct; each feature flag is true only when
     * both the config setting and its feature toggle are on, and the PlaceholderAPI flag also
     * needs the integration to have been created at enable.
     */
    private void updateMetricsSnapshot() {
        int velocitySigns = 0;
        int directSigns = 0;
        for (SignRecord sign : signManager.signs()) {
            if (sign.mode() == ConnectionMode.VELOCITY) {
                velocitySigns++;
            } else {
                directSigns++;
            }
        }
        metricsSnapshot.set(new MetricsSnapshot(
                signManager.signs().size(),
                signManager.groups().size(),
                velocitySigns,
                directSigns,
                pools.pools().size(),
                profiles.profiles().size(),
                settings.changeBackingBlocks()
                        && featureToggles.enabled(FeatureToggleService.Feature.BACKING_BLOCKS),
                settings.lookDisplay().enabled()
                        && featureToggles.enabled(FeatureToggleService.Feature.LOOK_DISPLAY),
                settings.queue().enabled()
                        && featureToggles.enabled(FeatureToggleService.Feature.QUEUE),
                placeholderIntegration != null
                        && featureToggles.enabled(FeatureToggleService.Feature.PLACEHOLDER_API)));
    }

    /**
     * Immutable values swapped in one atomic set, so a chart never sees counts from two different
     * updates.
     */
    private record MetricsSnapshot(
            int signs,
            int groups,
            int velocitySigns,
            int directSigns,
            int pools,
            int profiles,
            boolean backingBlocks,
            boolean lookDisplay,
            boolean queueEnabled,
            boolean placeholderApi) {
    }
}
