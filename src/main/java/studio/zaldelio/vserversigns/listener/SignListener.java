/*
 * Turns clicks on registered signs into server connections and protects the blocks those signs
 * own. A right click passes, in order, through permission checks, then the sign's maintenance,
 * offline, full or unknown state, then a per-player cooldown and target selection. It ends in
 * ConnectionService, QueueService or a message, and denial feedback is rate-limited per player and
 * sign. Break, burn, explosion, entity and piston events are cancelled or trimmed whenever
 * SignManager reports an owning sign. Writing a marker line on a new sign registers it and renders
 * it. Per-player cooldown and denial state live in concurrent maps that are cleared on quit.
 */
package studio.zaldelio.vserversigns.listener;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

import studio.zaldelio.vserversigns.config.LookDisplaySettings;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.network.ConnectionService;
import studio.zaldelio.vserversigns.network.Endpoint;
import studio.zaldelio.vserversigns.network.QueueService;
import studio.zaldelio.vserversigns.network.StatusService;
import studio.zaldelio.vserversigns.network.VelocityBridge;
import studio.zaldelio.vserversigns.sign.EffectService;
import studio.zaldelio.vserversigns.sign.LookDisplayService;
import studio.zaldelio.vserversigns.sign.SignManager;
import studio.zaldelio.vserversigns.sign.SignPlaceholders;
import studio.zaldelio.vserversigns.sign.SignRenderer;

public final class SignListener implements Listener {
    /**
     * Strips formatting from sign lines so that marker, id, mode and target are compared as plain
     * text.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Plugin plugin;
    private final SignManager manager;
    private final SignRenderer renderer;
    private final StatusService statuses;
    private final VelocityBridge velocity;
    private final Supplier<PluginSettings> settings;
    private final MessageService messages;
    private final ProfileService profiles;
    private final EffectService effects;
    private final QueueService queue;
    private final ConnectionService connections;
    private final LookDisplayService lookDisplay;
    /**
     * Maps a player UUID to the epoch millisecond until which connect clicks are refused.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Holds the last denial shown to each player, which denyAccess uses to hold back repeats for
     * the same sign.
     */
    private final Map<UUID, DenialFeedback> denialFeedback = new ConcurrentHashMap<>();

    public SignListener(Plugin plugin,
                        SignManager manager,
                        SignRenderer renderer,
                        StatusService statuses,
                        VelocityBridge velocity,
                        Supplier<PluginSettings> settings,
                        MessageService messages,
                        ProfileService profiles,
                        EffectService effects,
                        QueueService queue,
                        ConnectionService connections,
                        LookDisplayService lookDisplay) {
        this.plugin = plugin;
        this.manager = manager;
        this.renderer = renderer;
        this.statuses = statuses;
        this.velocity = velocity;
        this.settings = settings;
        this.messages = messages;
        this.profiles = profiles;
        this.effects = effects;
        this.queue = queue;
        this.connections = connections;
        this.lookDisplay = lookDisplay;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Ignores off-hand events, so each click is handled once, and ignores clicks that hit no
        // block.
        if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) {
            return;
        }

        SignRecord sign = manager.at(event.getClickedBlock().getLocation()).orElse(null);
        if (sign == null) {
            return;
        }

        // Cancelling first stops the normal interaction with the sign block for every click on a
        // registered sign, including denied ones.
        event.setCancelled(true);
        Player player = event.getPlayer();
        // Sneaking with the info permission shows details and skips every check and connection
        // below.
        if (player.isSneaking() && player.hasPermission("vserversigns.info")) {
            sendInfo(player, sign);
            return;
        }

        if (!player.hasPermission("vserversigns.use")) {
            denyAccess(player, sign, "no-permission", Map.of());
            return;
        }
        // A null profile permission means the sign needs nothing beyond vserversigns.use.
        String requiredPermission = profiles.permission(sign);
        if (requiredPermission != null && !player.hasPermission(requiredPermission)) {
            denyAccess(player, sign, "server-locked", Map.of(
                    "server", displayName(sign),
                    "permission", requiredPermission
            ));
            return;
        }

        // The click effect and a status refresh for all velocityTargets run on every click that
        // passed the permission checks, before the state is read.
        effects.click(player, sign);
        velocity.requestStatuses(manager.velocityTargets());
        ServerState state = manager.state(sign);
        Map<String, Object> values = Map.of("server", displayName(sign));

        // Maintenance stops players who lack the bypass permission. Players who have it get a
        // notice and then continue through the remaining checks like a normal click.
        if (state == ServerState.MAINTENANCE && !player.hasPermission("vserversigns.maintenance.bypass")) {
            messages.send(player, "maintenance", values);
            return;
        }
        if (state == ServerState.MAINTENANCE) {
            messages.send(player, "maintenance-bypass", values);
        }
        if (state == ServerState.OFFLINE) {
            // For an offline server, tries a fallback target that available() accepts, then the
            // queue, then the failure message. Each step runs only if its setting is on.
            if (settings.get().queue().fallbackWhenOffline()) {
                ServerTarget fallback = manager.fallback(sign).orElse(null);
                if (fallback != null && available(fallback)) {
                    messages.send(player, "using-fallback", Map.of("server", fallback.target()));
                    // A fallback connection returns before the cooldown check below, so it neither
                    // waits for nor starts a cooldown.
                    connections.connect(player, sign, fallback);
                    return;
                }
            }
            if (settings.get().queue().queueWhenOffline()) {
                var queued = queue.enqueue(player, sign);
                // DISABLED falls through to the offline message. Any other result ends the click,
                // with a message only for ALREADY_QUEUED or FULL.
                if (queued != QueueService.QueueResult.DISABLED) {
                    if (queued == QueueService.QueueResult.ALREADY_QUEUED) {
                        messages.send(player, "queue-already");
                    } else if (queued == QueueService.QueueResult.FULL) {
                        messages.send(player, "queue-full");
                    }
                    return;
                }
            }
            effects.failure(player, sign);
            messages.send(player, "server-offline", values);
            return;
        }
        // A full server always tries the queue, with no setting like queueWhenOffline, and handles
        // the result the same way as above.
        if (state == ServerState.FULL) {
            var queued = queue.enqueue(player, sign);
            if (queued != QueueService.QueueResult.DISABLED) {
                if (queued == QueueService.QueueResult.ALREADY_QUEUED) {
                    messages.send(player, "queue-already");
                } else if (queued == QueueService.QueueResult.FULL) {
                    messages.send(player, "queue-full");
                }
                return;
            }
            effects.failure(player, sign);
            messages.send(player, "server-full", values);
            return;
        }
        // UNKNOWN goes on to connect only when allowUnknownConnection is set.
        if (state == ServerState.UNKNOWN && !settings.get().allowUnknownConnection()) {
            messages.send(player, "server-unknown", values);
            return;
        }

        // The cooldown is checked only after every state check has passed, so denied or queued
        // clicks do not start one. Example with 3000 ms: a click at 10000 stores 13000, a click at
        // 12000 is refused, and one at 13000 passes because 13000 > 13000 is false.
        long now = System.currentTimeMillis();
        long cooldownUntil = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (cooldownUntil > now) {
            messages.send(player, "cooldown");
            return;
        }
        // The cooldown is stored before target selection, so a click that finds no target still
        // uses it up.
        cooldowns.put(player.getUniqueId(), now + settings.get().connectCooldownMillis());

        ServerTarget target = manager.selectTarget(sign).orElse(null);
        if (target == null) {
            effects.failure(player, sign);
            messages.send(player, "server-unavailable", values);
            return;
        }
        connections.connect(player, sign, target);
    }

    /**
     * Cancels breaking of any block SignManager reports as owned and tells the player why. HIGHEST
     * priority with ignoreCancelled means it acts only on breaks that are still allowed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (manager.owning(event.getBlock()).isPresent()) {
            event.setCancelled(true);
            messages.send(event.getPlayer(), "protected-block");
        }
    }

    /**
     * Removes owned blocks from the explosion list, so the rest of the explosion still happens
     * while sign blocks survive.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> manager.owning(block).isPresent());
    }

    /**
     * Applies the same trimming to explosions caused by entities.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(block -> manager.owning(block).isPresent());
    }

    /**
     * Cancels fire burning away any owned block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (manager.owning(event.getBlock()).isPresent()) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels any entity-made change to an owned block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (manager.owning(event.getBlock()).isPresent()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Checks both the moved blocks and the positions they would be pushed into
        boolean protectedBlock = event.getBlocks().stream().anyMatch(block ->
                manager.owning(block).isPresent()
                        || manager.owning(block.getRelative(event.getDirection())).isPresent());
        if (protectedBlock) {
            event.setCancelled(true);
        }
    }

    /**
     * Uses the same test as extension, with the retract event's direction. A single owned block
     * among or beside the moved ones cancels the whole retraction.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        boolean protectedBlock = event.getBlocks().stream().anyMatch(block ->
                manager.owning(block).isPresent()
                        || manager.owning(block.getRelative(event.getDirection())).isPresent());
        if (protectedBlock) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR priority with ignoreCancelled runs after the other handlers and only for sign edits
     * that were not cancelled. The handler reads the event without changing it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // Players without the create permission get no message, just like signs without the
        // marker, so ordinary sign editing is left untouched.
        if (!event.getPlayer().hasPermission("vserversigns.create")) {
            return;
        }

        // The first-line marker is trimmed and compared case-insensitively, so "  [vsign] "
        // matches. Lines two to four carry the id, mode and target.
        String marker = PLAIN.serialize(event.line(0)).trim();
        if (!marker.equalsIgnoreCase("[VServerSign]") && !marker.equalsIgnoreCase("[VSign]")) {
            return;
        }

        String id = PLAIN.serialize(event.line(1)).trim();
        String rawMode = PLAIN.serialize(event.line(2)).trim();
        String target = PLAIN.serialize(event.line(3)).trim();
        ConnectionMode mode = ConnectionMode.parse(rawMode);

        // Ids are 1 to 48 letters, digits, underscores or hyphens. Checks run in order, and the
        // first failure is the only message sent.
        if (!id.matches("[A-Za-z0-9_-]{1,48}")) {
            messages.send(event.getPlayer(), "invalid-id");
            return;
        }
        if (mode == null) {
            messages.send(event.getPlayer(), "invalid-mode");
            return;
        }
        // Only DIRECT mode requires the target to parse as an Endpoint; other modes just need a
        // target that is not blank.
        if (mode == ConnectionMode.DIRECT && Endpoint.parse(target).isEmpty()) {
            messages.send(event.getPlayer(), "invalid-address");
            return;
        }
        if (target.isBlank()) {
            messages.send(event.getPlayer(), "invalid-address");
            return;
        }
        // Rejects a duplicate id, then an already registered block, then a backing block claimed
        // by another sign, in that order.
        if (manager.sign(id).isPresent()) {
            messages.send(event.getPlayer(), "sign-exists", Map.of("id", id));
            return;
        }
        if (manager.at(event.getBlock().getLocation()).isPresent()) {
            messages.send(event.getPlayer(), "sign-location-used", Map.of("id", id));
            return;
        }
        SignRecord backingOwner = manager.backingConflict(event.getBlock()).orElse(null);
        if (backingOwner != null) {
            messages.send(event.getPlayer(), "backing-block-used", Map.of("id", backingOwner.id()));
            return;
        }

        SignRecord sign = manager.create(id, event.getBlock(), mode, target, null);
        messages.send(event.getPlayer(), "sign-created", Map.of(
                "id", sign.id(),
                "target", target,
                "mode", mode.name().toLowerCase(Locale.ROOT)
        ));
        renderer.render(sign);
    }

    /**
     * Builds the SignPlaceholders value map and fills tags such as <name>, <status> and <ping>
     * into one formatted line sent straight to the player.
     */
    public void sendInfo(Player player, SignRecord sign) {
        ServerState state = manager.state(sign);
        Map<String, Object> values = SignPlaceholders.values(
                sign, state, manager.status(sign), profiles, settings.get().telemetry());
        player.sendMessage(messages.parse(player,
                "<gradient:#55FFFF:#5555FF><bold><name></bold></gradient> <dark_gray>|</dark_gray> "
                        + "<gray>target:</gray> <white><target></white> <dark_gray>|</dark_gray> "
                        + "<gray>profile:</gray> <white><profile></white> <dark_gray>|</dark_gray> "
                        + "<gray>pool:</gray> <white><pool></white> <dark_gray>|</dark_gray> "
                        + "<gray>state:</gray> <white><status></white> <dark_gray>|</dark_gray> "
                        + "<gray>players:</gray> <white><online>/<max></white> <dark_gray>|</dark_gray> "
                        + "<gray>ping:</gray> <white><ping>ms</white>", values));
    }

    /**
     * Quitting clears the player's cooldown and denial entries, so a rejoin starts fresh and the
     * maps do not keep entries for departed players.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        cooldowns.remove(playerId);
        denialFeedback.remove(playerId);
    }

    /**
     * Feedback is limited per player, with one entry recording the last sign and its expiry.
     * Example with 2000 ms: a denial at 5000 stores 7000, a click at 6000 on the same sign stays
     * silent, and one at 7000 shows again. A denial on another sign replaces the entry at once.
     */
    private void denyAccess(Player player, SignRecord sign, String messageKey,
                            Map<String, ?> placeholders) {
        long now = System.currentTimeMillis();
        DenialFeedback previous = denialFeedback.get(player.getUniqueId());
        // Suppress repeated feedback for the same sign until the cooldown expires
        if (previous != null && previous.signId().equals(sign.id()) && previous.expiresAt() > now) {
            return;
        }
        LookDisplaySettings look = settings.get().lookDisplay();
        denialFeedback.put(player.getUniqueId(),
                new DenialFeedback(sign.id(), now + look.lockedFeedbackCooldownMillis()));
        // The failure effect and the locked display appear even when the chat message is turned
        // off.
        effects.failure(player, sign);
        lookDisplay.showLockedNow(player, sign);
        if (look.lockedChatMessageEnabled()) {
            messages.send(player, messageKey, placeholders);
        }
    }

    /**
     * Substitutes the literal <id> token in the profile's display name. For example, "Lobby <id>"
     * for sign hub gives "Lobby hub".
     */
    private String displayName(SignRecord sign) {
        return profiles.displayName(sign).replace("<id>", sign.id());
    }

    /**
     * Only ONLINE counts as available, or UNKNOWN when unknown connections are allowed. Since &&
     * binds before ||, the setting qualifies only UNKNOWN.
     */
    private boolean available(ServerTarget target) {
        ServerState state = statuses.status(target).state();
        return state == ServerState.ONLINE
                || state == ServerState.UNKNOWN && settings.get().allowUnknownConnection();
    }

    /**
     * Stores the sign id of the last denial and the epoch millisecond when its suppression ends.
     */
    private record DenialFeedback(String signId, long expiresAt) {
    }
}
