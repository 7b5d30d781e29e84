/*
 * Every tick, each online player's targeted block is matched to a registered sign, and a title is
 * built from that sign's state, status and profile placeholders. Players without access get a
 * locked title and, optionally, per-player replacement sign text sent with sendSignChange. One
 * ViewState per player in views records what was shown and at which elapsed tick. Titles are
 * resent only on a change or after the refresh interval, particles follow the profile interval,
 * and locked text is resent periodically. normalSignViews holds the real text last reported
 * through physicalSignUpdated, which restoreSign sends back. Per-player work runs through
 * scheduler.entity, and queued tasks recheck views before sending.
 */
package studio.zaldelio.vserversigns.sign;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.DyeColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.LookDisplaySettings;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.config.SignProfile;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.scheduler.PlatformScheduler;

/**
 * Shows a short-lived title and can temporarily replace sign text for players who
 * look at a registered server sign.
 */
public final class LookDisplayService {
    /**
     * Without this base permission every sign counts as locked, whatever the profile permission
     * is.
     */
    private static final String USE_PERMISSION = "vserversigns.use";
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    private final SignManager manager;
    private final Supplier<PluginSettings> settings;
    private final MessageService messages;
    private final ProfileService profiles;
    private final EffectService effects;
    private final FeatureToggleService toggles;
    /**
     * Keyed by player UUID. An entry exists while the player counts as viewing a sign, and that
     * includes the release grace period. These maps are written both by tick and by queued
     * scheduler tasks.
     */
    private final Map<UUID, ViewState> views = new ConcurrentHashMap<>();
    /**
     * Keyed by sign id. Without an entry here, restoreSign cannot undo locked text.
     */
    private final Map<String, NormalSignView> normalSignViews = new ConcurrentHashMap<>();
    /**
     * Ids of signs that already have a one-tick reapply queued.
     */
    private final Set<String> pendingLockedReapplies = ConcurrentHashMap.newKeySet();
    /**
     * This is a synthetic clock that advances by checkIntervalTicks on each tick call, not by
     * server ticks. With an interval of 5, four calls give 20. All ViewState timestamps and
     * interval comparisons use this clock.
     */
    private volatile long elapsedTicks;

    public LookDisplayService(Plugin plugin, PlatformScheduler scheduler, SignManager manager,
                              Supplier<PluginSettings> settings, MessageService messages,
                              ProfileService profiles, EffectService effects, FeatureToggleService toggles) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.manager = manager;
        this.settings = settings;
        this.messages = messages;
        this.profiles = profiles;
        this.effects = effects;
        this.toggles = toggles;
    }

    public void tick() {
        // The settings are read once and the same object is passed to every player's task, so one
        // round uses consistent values.
        LookDisplaySettings config = settings.get().lookDisplay();
        elapsedTicks += config.checkIntervalTicks();
        boolean lookEnabled = lookEnabled(config);
        boolean lockedSignsEnabled = lockedSignsEnabled(config);
        if (!lookEnabled && !lockedSignsEnabled) {
            // With both features off, players looking at locked signs get their real text back.
            resetViews();
            return;
        }

        Set<UUID> onlinePlayers = ConcurrentHashMap.newKeySet();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            onlinePlayers.add(player.getUniqueId());
            scheduler.entity(player, () -> update(player, config, lookEnabled, lockedSignsEnabled));
        }
        // Views of players who went offline are dropped without a restore, because they can no
        // longer be sent anything.
        views.keySet().retainAll(onlinePlayers);
    }

    public void reset() {
        resetViews();
        pendingLockedReapplies.clear();
        elapsedTicks = 0;
    }

    private void resetViews() {
        // The copy is taken before clearing so that each restore task still knows which sign that
        // player was looking at.
        Map<UUID, ViewState> previousViews = Map.copyOf(views);
        views.clear();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            ViewState previous = previousViews.get(player.getUniqueId());
            if (previous != null && previous.snapshot().locked()) {
                scheduler.entity(player, () -> restoreSign(player, previous.snapshot().signId()));
            }
        }
    }

    /** Resends the locked-sign view to every player currently viewing a locked sign. */
    public void enforceLockedSigns() {
        LookDisplaySettings config = settings.get().lookDisplay();
        if (!lockedSignsEnabled(config) || views.isEmpty()) return;
        for (var entry : views.entrySet()) {
            ViewState view = entry.getValue();
            // Only locked views have replacement text to resend.
            if (!view.snapshot().locked()) continue;
            Player player = plugin.getServer().getPlayer(entry.getKey());
            SignRecord sign = manager.sign(view.snapshot().signId()).orElse(null);
            if (player == null || sign == null) continue;
            // The view is checked again when the task runs: a look-away cleared before then must
            // keep the restored normal text.
            scheduler.entity(player, () -> {
                if (viewingLocked(entry.getKey(), sign.id())) {
                    sendLockedSign(player, sign, config, lockedPlaceholders(sign, config));
                }
            });
        }
    }

    public void physicalSignUpdated(SignRecord sign, List<Component> lines, DyeColor color, boolean glowing) {
        // The real text is stored first so that later restores use it. If any locked viewer of
        // this sign was sent the locked text again, a second resend is queued one tick later.
        normalSignViews.put(sign.id(), new NormalSignView(List.copyOf(lines), color, glowing));
        if (!refreshLockedSignNow(sign)) return;
        queueLockedReapply(sign);
    }

    private void queueLockedReapply(SignRecord sign) {
        // Set.add returns false when the id is already pending, so no second task is queued.
        if (!pendingLockedReapplies.add(sign.id())) return;
        // Reapplies the locked view one tick later; requests for the same sign are coalesced.
        scheduler.globalLater(() -> {
            // The id is removed before refreshing so that a later update can queue another
            // reapply.
            pendingLockedReapplies.remove(sign.id());
            // The sign is looked up again because it may have been removed during the delay.
            manager.sign(sign.id()).ifPresent(this::refreshLockedSignNow);
        }, 1L);
    }

    /** Immediately shows the locked view to a player without access; returns whether a title was shown. */
    public boolean showLockedNow(Player player, SignRecord sign) {
        LookDisplaySettings config = settings.get().lookDisplay();
        boolean showTitle = lookEnabled(config);
        boolean showSign = lockedSignsEnabled(config);
        // && binds tighter than ||. Nothing is shown if both features are off, if the player is
        // sneaking while sneaking is excluded, or if the player has access.
        if ((!showTitle && !showSign) || !config.showWhileSneaking() && player.isSneaking()
                || hasAccess(player, sign)) {
            return false;
        }

        ServerState state = manager.state(sign);
        ServerStatus status = manager.status(sign);
        String visibleMotd = displayMotd(status.motd(), config.motdMaxLength());
        Map<String, Object> placeholders = new HashMap<>(SignPlaceholders.values(
                sign, state, status, profiles, settings.get().telemetry()));
        placeholders.put("motd", visibleMotd);
        if (showSign) sendLockedSign(player, sign, config, placeholders);

        ViewState previous = views.get(player.getUniqueId());
        // The fade-in is used only when the player moves to a different sign, so repeated calls on
        // the same sign do not fade again.
        boolean newSign = previous == null || !previous.snapshot().signId().equals(sign.id());
        if (showTitle) {
            Title.Times times = Title.Times.times(ticks(newSign ? config.fadeInTicks() : 0),
                    ticks(config.stayTicks()), ticks(config.fadeOutTicks()));
            player.showTitle(Title.title(messages.parse(player, config.lockedTitle(), placeholders),
                    messages.parse(player, config.lockedSubtitle(), placeholders), times));
        }
        DisplaySnapshot snapshot = new DisplaySnapshot(sign.id(), sign.target(), sign.group(), state,
                status.online(), status.maximum(), visibleMotd, true);
        // lastEffectAt is carried over so the particle cadence is not reset. Every other timestamp
        // is set to now, including lastLockedAt even when no sign text was sent.
        long lastEffectAt = previous == null ? elapsedTicks : previous.lastEffectAt();
        views.put(player.getUniqueId(), new ViewState(snapshot, elapsedTicks, lastEffectAt, elapsedTicks, elapsedTicks));
        if (showSign) queueLockedReapply(sign);
        return showTitle;
    }

    /**
     * Placeholders are built once and shared by every locked viewer. The result is true when at
     * least one send task was scheduled, even if that task later finds the view gone.
     */
    private boolean refreshLockedSignNow(SignRecord sign) {
        LookDisplaySettings config = settings.get().lookDisplay();
        if (!lockedSignsEnabled(config)) return false;
        ServerState state = manager.state(sign);
        ServerStatus status = manager.status(sign);
        Map<String, Object> placeholders = new HashMap<>(SignPlaceholders.values(
                sign, state, status, profiles, settings.get().telemetry()));
        placeholders.put("motd", displayMotd(status.motd(), config.motdMaxLength()));
        boolean sent = false;
        for (var entry : views.entrySet()) {
            DisplaySnapshot snapshot = entry.getValue().snapshot();
            if (!snapshot.locked() || !snapshot.signId().equals(sign.id())) continue;
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) continue;
            scheduler.entity(player, () -> {
                if (!viewingLocked(entry.getKey(), sign.id())) return;
                sendLockedSign(player, sign, config, placeholders);
                // computeIfPresent leaves a view removed in the meantime absent, and only
                // lastLockedAt is moved forward.
                views.computeIfPresent(entry.getKey(), (ignored, view) -> new ViewState(
                        view.snapshot(), view.lastShownAt(), view.lastEffectAt(), view.lastSeenAt(), elapsedTicks));
            });
            sent = true;
        }
        return sent;
    }

    private boolean viewingLocked(UUID playerId, String signId) {
        ViewState view = views.get(playerId);
        return view != null && view.snapshot().locked() && view.snapshot().signId().equals(signId);
    }

    private void update(Player player, LookDisplaySettings config, boolean lookEnabled, boolean lockedSignsEnabled) {
        UUID playerId = player.getUniqueId();
        if (!config.showWhileSneaking() && player.isSneaking()) {
            clearView(player);
            return;
        }

        ViewState previous = views.get(playerId);
        // This returns null when no solid block lies within config.range(). Fluids are ignored.
        Block target = player.getTargetBlockExact(config.range(), FluidCollisionMode.NEVER);
        SignRecord sign = target == null ? null : manager.owning(target).orElse(null);
        if (sign == null) {
            // Example: with a grace of 10 and lastSeenAt 40, the view is kept at 50 and cleared at
            // 55. lastSeenAt is not advanced during the grace period, so the grace is counted from
            // the last real sighting.
            if (previous != null && elapsedTicks - previous.lastSeenAt() <= config.releaseGraceTicks()) {
                // Within the release grace period the previous view is kept.
                if (lockedSignsEnabled && previous.snapshot().locked()
                        && elapsedTicks - previous.lastLockedAt() >= config.lockedSignRefreshTicks()) {
                    SignRecord previousSign = manager.sign(previous.snapshot().signId()).orElse(null);
                    if (previousSign != null) {
                        sendLockedSign(player, previousSign, config, lockedPlaceholders(previousSign, config));
                        views.put(playerId, new ViewState(previous.snapshot(), previous.lastShownAt(),
                                previous.lastEffectAt(), previous.lastSeenAt(), elapsedTicks));
                    }
                }
                return;
            }
            clearView(player);
            return;
        }

        ServerState state = manager.state(sign);
        ServerStatus status = manager.status(sign);
        String visibleMotd = displayMotd(status.motd(), config.motdMaxLength());
        boolean locked = !hasAccess(player, sign);
        // With look display off, only locked signs with the locked-sign feature on go further.
        if (!lookEnabled && (!locked || !lockedSignsEnabled)) {
            clearView(player);
            return;
        }
        DisplaySnapshot snapshot = new DisplaySnapshot(sign.id(), sign.target(), sign.group(),
                state, status.online(), status.maximum(), visibleMotd, locked);
        // When the player moves from a locked sign to another sign, the old sign's real text is
        // restored first.
        if (previous != null && !previous.snapshot().signId().equals(sign.id())
                && previous.snapshot().locked()) {
            restoreSign(player, previous.snapshot().signId());
        }
        // Record equality compares every field, so a change in state, player counts, shortened
        // MOTD or lock status counts as changed.
        boolean changed = previous == null || !previous.snapshot().equals(snapshot);
        boolean refreshDue = previous == null
                || elapsedTicks - previous.lastShownAt() >= config.refreshIntervalTicks();
        boolean lockedRefreshDue = lockedSignsEnabled && locked && (previous == null
                || elapsedTicks - previous.lastLockedAt() >= config.lockedSignRefreshTicks());
        SignProfile profile = profiles.profile(sign);
        // On first sight the last effect is treated as one interval ago, so the effect fires
        // immediately. With an interval of 20 at tick 100, previousEffectAt is 80, and 100 - 80 >=
        // 20.
        long previousEffectAt = previous == null ? elapsedTicks
                - profile.effects().lookParticleIntervalTicks() : previous.lastEffectAt();
        boolean effectDue = elapsedTicks - previousEffectAt >= profile.effects().lookParticleIntervalTicks();
        // target is non-null here because a sign is only found from a non-null target.
        if (lookEnabled && effectDue) effects.look(player, sign, target.getLocation());
        // previous is non-null in this branch, since a null previous makes changed true.
        // lastShownAt is kept so the refresh interval still counts from the last title.
        if (!changed && !refreshDue) {
            long lastLockedAt = previous.lastLockedAt();
            if (lockedRefreshDue) {
                sendLockedSign(player, sign, config, lockedPlaceholders(sign, config));
                lastLockedAt = elapsedTicks;
            }
            views.put(playerId, new ViewState(snapshot, previous.lastShownAt(),
                    effectDue ? elapsedTicks : previous.lastEffectAt(), elapsedTicks, lastLockedAt));
            return;
        }

        boolean newSign = previous == null || !previous.snapshot().signId().equals(snapshot.signId());
        Map<String, Object> placeholders = new HashMap<>(SignPlaceholders.values(
                sign, state, status, profiles, settings.get().telemetry()));
        placeholders.put("motd", visibleMotd);
        Title.Times times = Title.Times.times(ticks(newSign ? config.fadeInTicks() : 0),
                ticks(config.stayTicks()), ticks(config.fadeOutTicks()));
        // A locked sign uses the locked title. Otherwise the profile's look title is used when
        // set, and the configured title when it is not.
        String title = locked ? config.lockedTitle() : profile.lookTitle() == null
                ? config.title() : profile.lookTitle();
        String subtitle = locked ? config.lockedSubtitle()
                : profile.subtitle(state, config.subtitle(state));
        // The MOTD format is appended only for unlocked signs whose server is online or full.
        if (!locked && config.showMotd() && (state == ServerState.ONLINE || state == ServerState.FULL)) {
            subtitle += config.motdFormat();
        }
        // A new view starts with lastLockedAt 0.
        long lastLockedAt = previous == null ? 0 : previous.lastLockedAt();
        if (locked && lockedSignsEnabled) {
            sendLockedSign(player, sign, config, placeholders);
            lastLockedAt = elapsedTicks;
        } else if (previous != null && previous.snapshot().locked()) {
            restoreSign(player, sign.id());
        }
        if (!lookEnabled) {
            // No title is shown here. For a new view the current tick counts as shown, so the
            // refresh interval starts from now.
            views.put(playerId, new ViewState(snapshot, previous == null ? elapsedTicks : previous.lastShownAt(),
                    effectDue ? elapsedTicks : previousEffectAt, elapsedTicks, lastLockedAt));
            return;
        }
        player.showTitle(Title.title(messages.parse(player, title, placeholders),
                messages.parse(player, subtitle, placeholders), times));
        views.put(playerId, new ViewState(snapshot, elapsedTicks,
                effectDue ? elapsedTicks : previousEffectAt, elapsedTicks, lastLockedAt));
    }

    private void clearView(Player player) {
        ViewState previous = views.remove(player.getUniqueId());
        if (previous != null && previous.snapshot().locked()) {
            restoreSign(player, previous.snapshot().signId());
        }
    }

    /**
     * Each locked line is parsed for this player, and the configured color and glowing flag are
     * applied. Nothing is sent when the sign has no location.
     */
    private void sendLockedSign(Player player, SignRecord sign, LookDisplaySettings config,
                                Map<String, Object> placeholders) {
        Location location = sign.location();
        if (location == null) return;
        player.sendSignChange(location, config.lockedSignLines().stream()
                        .map(line -> messages.parse(player, line, placeholders)).toList(),
                config.lockedSignColor(), config.lockedSignGlowing());
    }

    /** Builds the current placeholders for the locked-sign view. */
    private Map<String, Object> lockedPlaceholders(SignRecord sign, LookDisplaySettings config) {
        ServerState state = manager.state(sign);
        ServerStatus status = manager.status(sign);
        Map<String, Object> placeholders = new HashMap<>(SignPlaceholders.values(
                sign, state, status, profiles, settings.get().telemetry()));
        placeholders.put("motd", displayMotd(status.motd(), config.motdMaxLength()));
        return placeholders;
    }

    /**
     * When the sign is gone, has no location or has no recorded normal text, nothing is sent and
     * the client keeps the locked text.
     */
    private void restoreSign(Player player, String signId) {
        SignRecord sign = manager.sign(signId).orElse(null);
        if (sign == null) return;
        Location location = sign.location();
        NormalSignView normal = normalSignViews.get(signId);
        if (location == null || normal == null) return;
        player.sendSignChange(location, normal.lines(), normal.color(), normal.glowing());
    }

    /**
     * The base permission is required. A profile permission is checked only when the profile sets
     * one.
     */
    private boolean hasAccess(Player player, SignRecord sign) {
        if (!player.hasPermission(USE_PERMISSION)) return false;
        String permission = profiles.permission(sign);
        return permission == null || player.hasPermission(permission);
    }

    private boolean lookEnabled(LookDisplaySettings config) {
        return config.enabled() && toggles.enabled(FeatureToggleService.Feature.LOOK_DISPLAY);
    }

    private boolean lockedSignsEnabled(LookDisplaySettings config) {
        return config.lockedSignEnabled()
                && toggles.enabled(FeatureToggleService.Feature.LOCKED_SIGNS);
    }

    /**
     * Example: with maximumLength 10, "Welcome   to  the server" is compacted to "Welcome to the
     * server", which is 21 code points. Seven are kept and "...", so the result is "Welcome...".
     * Counting code points means surrogate pairs are never split. A blank or null MOTD becomes
     * "-". Math.max keeps at least one code point, so a maximumLength of 3 or less still gives one
     * code point plus "...".
     */
    private static String displayMotd(String motd, int maximumLength) {
        if (motd == null || motd.isBlank()) return "-";
        String compact = WHITESPACE.matcher(motd).replaceAll(" ").trim();
        int length = compact.codePointCount(0, compact.length());
        if (length <= maximumLength) return compact;
        int visibleLength = Math.max(1, maximumLength - 3);
        return compact.substring(0, compact.offsetByCodePoints(0, visibleLength)) + "...";
    }

    private static Duration ticks(int ticks) {
        // A tick is 50 ms, so 20 ticks give one second. The long multiplication avoids int
        // overflow.
        return Duration.ofMillis(ticks * 50L);
    }

    /**
     * These are the values a title depends on, compared whole to detect changes.
     */
    private record DisplaySnapshot(String signId, String target, String group, ServerState state,
                                    int online, int maximum, String motd, boolean locked) {}
    /**
     * Times on the elapsedTicks clock: lastShownAt is the last title, lastEffectAt the last
     * particle, lastSeenAt the last tick the sign was targeted, and lastLockedAt the last locked
     * text send.
     */
    private record ViewState(DisplaySnapshot snapshot, long lastShownAt, long lastEffectAt, long lastSeenAt, long lastLockedAt) {}

    private record NormalSignView(List<Component> lines, DyeColor color, boolean glowing) {}
}
