/*
 * Decides when each managed sign needs redrawing, then writes its front text, colour, glow and wax
 * state, and optionally its backing block's material, from the sign's server state, status and
 * profile layout. tick advances a tick counter and queues each sign whose next animation frame is
 * due, or every sign when an integrity check falls due; render and renderTarget queue chosen signs
 * directly. Queued work is handed to scheduler.region for the sign's location, and pendingRenders
 * allows only one queued render per sign id. renderNow compares a RenderSnapshot of everything
 * that shapes the text with the last one written and skips unchanged signs, except during
 * integrity checks, which still correct the backing block.
 */
package studio.zaldelio.vserversigns.sign;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.plugin.Plugin;

import studio.zaldelio.vserversigns.config.AnimationLayout;
import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.LayoutService;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.config.SignProfile;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.scheduler.PlatformScheduler;

public final class SignRenderer {

  private final Plugin plugin;
  private final PlatformScheduler scheduler;
  private final SignManager manager;
  private final Supplier<PluginSettings> settings;
  private final MessageService messages;
  private final LayoutService layouts;
  private final ProfileService profiles;
  private final FeatureToggleService toggles;
  /**
   * Last snapshot written for each sign id; a missing entry makes the next render rewrite the
   * text.
   */
  private final Map<String, RenderSnapshot> rendered = new ConcurrentHashMap<>();
  /**
   * Tick value at which each sign should next be queued by tick; Long.MAX_VALUE for static
   * layouts, and a missing id counts as 0, so the sign is queued on the next tick.
   */
  private final Map<String, Long> nextAnimationAt = new ConcurrentHashMap<>();
  /**
   * Cached bit mask per layout of the telemetry placeholders it uses: 1 for ping, 2 for status
   * reason, 4 for last update.
   */
  private final Map<AnimationLayout, Integer> telemetryUsage = new ConcurrentHashMap<>();
  /**
   * Ids whose render is queued but not finished, so the same sign is never queued twice at once.
   */
  private final Set<String> pendingRenders = ConcurrentHashMap.newKeySet();
  /**
   * A no-op default lets renderNow call the listener without a null check.
   */
  private SignViewListener signViewListener = (sign, lines, color, glowing) -> {};
  /**
   * Grows by renderCheckTicks on each tick call, not by one; volatile because the scheduled render
   * tasks read it.
   */
  private volatile long elapsedTicks;
  /**
   * Starts at 0, so the first tick normally runs an integrity check.
   */
  private long nextIntegrityCheck;

  public SignRenderer(Plugin plugin,
                      PlatformScheduler scheduler,
                      SignManager manager,
                      Supplier<PluginSettings> settings,
                      MessageService messages,
                      LayoutService layouts,
                      ProfileService profiles,
                      FeatureToggleService toggles) {
    this.plugin = plugin;
    this.scheduler = scheduler;
    this.manager = manager;
    this.settings = settings;
    this.messages = messages;
    this.layouts = layouts;
    this.profiles = profiles;
    this.toggles = toggles;
  }

  /**
   * Example: with renderCheckTicks 5 and integrityCheckTicks 100, the first call sets elapsedTicks
   * to 5, runs a check and sets the next one for 105; calls in between only queue signs whose
   * nextAnimationAt has been reached.
   */
  public void tick() {
    elapsedTicks += settings.get().renderCheckTicks();
    boolean integrityCheck = elapsedTicks >= nextIntegrityCheck;
    if (integrityCheck) {
      nextIntegrityCheck = elapsedTicks + settings.get().integrityCheckTicks();
    }
    for (SignRecord record : manager.signs()) {
      if (integrityCheck || elapsedTicks >= nextAnimationAt.getOrDefault(record.id(), 0L)) {
        scheduleRender(record, integrityCheck);
      }
    }
  }

  /**
   * Dropping the stored snapshot and frame deadline forces a full rewrite of this sign, even when
   * nothing changed.
   */
  public void render(SignRecord record) {
    rendered.remove(record.id());
    nextAnimationAt.remove(record.id());
    scheduleRender(record, false);
  }

  /**
   * Stored snapshots are kept here, so renderNow still skips any matched sign whose rendered data
   * did not change.
   */
  public void renderTarget(ConnectionMode mode, String target) {
    for (SignRecord record : manager.signs()) {
      if (manager.dependsOnTarget(record, mode, target)) {
        scheduleRender(record, false);
      }
    }
  }

  /**
   * With every map empty, the next tick queues every sign, each one is rewritten, and the layouts'
   * telemetry masks are scanned again.
   */
  public void invalidateAll() {
    rendered.clear();
    nextAnimationAt.clear();
    telemetryUsage.clear();
  }

  /**
   * Passing null restores the no-op listener.
   */
  public void signViewListener(SignViewListener listener) {
    this.signViewListener = listener == null ? (sign, lines, color, glowing) -> {} : listener;
  }

  /**
   * The id is claimed before the location check and released on every exit, including the finally
   * block, so a render that throws cannot block that sign for good.
   */
  private void scheduleRender(SignRecord record, boolean integrityCheck) {
    if (!pendingRenders.add(record.id())) {
      return;
    }
    Location location = record.location();
    if (location == null) {
      pendingRenders.remove(record.id());
      return;
    }
    scheduler.region(location, () -> {
      try {
        renderNow(record, integrityCheck);
      } finally {
        pendingRenders.remove(record.id());
      }
    });
  }

  private void renderNow(SignRecord record, boolean integrityCheck) {
    PluginSettings config = settings.get();
    ServerState state = manager.state(record);
    ServerStatus status = manager.status(record);
    SignProfile profile = profiles.profile(record);
    AnimationLayout layout = layouts.layout(profile.layout(), state);
    // Animation needs both the feature toggle and more than one frame; otherwise frame 0 is shown
    // and tick stops queuing the sign until an integrity check or an explicit render.
    boolean animated = toggles.enabled(FeatureToggleService.Feature.ANIMATIONS)
      && layout.frames().size() > 1;
    // Example: 4 frames at intervalTicks 20 with elapsedTicks 130 gives frame (130 / 20) % 4 = 6 %
    // 4 = 2.
    int frameIndex = animated
      ? (int) ((elapsedTicks / layout.intervalTicks()) % layout.frames().size()) : 0;
    // The deadline is stored before the change check, so it moves forward even when the frame has
    // not changed; otherwise tick would queue the sign on every call.
    nextAnimationAt.put(record.id(),
      animated ? nextFrameAt(layout.intervalTicks()) : Long.MAX_VALUE);
    // Telemetry fields join the snapshot only when the layout shows their placeholders, so a ping
    // change does not force a rewrite of a sign that never shows ping.
    RenderSnapshot snapshot = new RenderSnapshot(
      state, frameIndex, status.online(), status.maximum(), status.motd(), record.group(),
      telemetrySignature(layout, status));
    RenderSnapshot previous = rendered.get(record.id());
    // An integrity check carries on past an unchanged snapshot to confirm the block is still a
    // sign and to reapply the backing block.
    if (snapshot.equals(previous) && !integrityCheck) {
      return;
    }

    Location location = record.location();
    if (location == null) {
      return;
    }

    // Skip signs in unloaded chunks instead of loading them.
    if (!location.getWorld().isChunkLoaded(record.x() >> 4, record.z() >> 4)) {
      return;
    }

    Block block = location.getBlock();
    if (block.getState() instanceof Sign sign) {
      // The backing block is re-indexed on every pass that reaches a live sign, including
      // unchanged ones.
      manager.indexBacking(record, SignBlockUtil.backingBlock(block));
      // Only reached during an integrity check: the text is left as it is and only the backing
      // block is corrected.
      if (snapshot.equals(previous)) {
        updateBackingBlock(config, profile, state, block);
        return;
      }
      List<String> lines = layout.frames().get(frameIndex);
      Map<String, Object> placeholders = SignPlaceholders.values(
        record, state, status, profiles, config.telemetry());
      SignSide front = sign.getSide(Side.FRONT);
      // All four lines are always written; missing frame lines become empty and lines past the
      // fourth are ignored.
      for (int i = 0; i < 4; i++) {
        front.line(i, messages.parse(i < lines.size() ? lines.get(i) : "", placeholders));
      }
      front.setGlowingText(layout.glowingText());
      front.setColor(layout.signColor());
      sign.setWaxed(config.waxSigns());
      // Force the update without applying physics.
      sign.update(true, false);

      // Stored only after sign.update returns, so a write that throws keeps the old snapshot and
      // the sign is rewritten on a later pass.
      rendered.put(record.id(), snapshot);
      updateBackingBlock(config, profile, state, block);
      // The listener receives an unmodifiable copy of the lines together with the colour and glow
      // read back from the sign.
      signViewListener.updated(
        record, List.copyOf(front.lines()), front.getColor(), front.isGlowingText());
      return;
    }

    // The block is no longer a sign; drop its registration.
    rendered.remove(record.id());
    plugin.getLogger().warning("Managed sign '" + record.id()
      + "' no longer exists; removing its registration.");
    manager.forget(record);
  }

  private void updateBackingBlock(PluginSettings config,
                                  SignProfile profile,
                                  ServerState state,
                                  Block signBlock) {
    // Needs both the config switch and the feature toggle; the profile is given the configured
    // material for this state when choosing the wanted one.
    if (!config.changeBackingBlocks()
      || !toggles.enabled(FeatureToggleService.Feature.BACKING_BLOCKS)) {
      return;
    }
    Block backing = SignBlockUtil.backingBlock(signBlock);
    Material wanted = profile.block(state, config.block(state));
    // Comparing first avoids rewriting a block that already has the wanted material.
    if (backing.getType() != wanted) {
      // applyPhysics=false prevents cascaded updates from affecting attached or surrounding blocks.
      backing.setType(wanted, false);
    }
  }

  /**
   * Example: a layout using ping and last update (mask 5) with latency 42 yields "42|" followed by
   * the lastUpdate text; a layout using none yields an empty signature, so telemetry changes never
   * alter its snapshot.
   */
  private String telemetrySignature(AnimationLayout layout, ServerStatus status) {
    int usage = telemetryUsage.computeIfAbsent(layout, SignRenderer::telemetryUsage);
    StringBuilder signature = new StringBuilder();
    if ((usage & 1) != 0) {
      signature.append(status.latencyMillis());
    }
    if ((usage & 2) != 0) {
      signature.append('|').append(status.failureReason());
    }
    if ((usage & 4) != 0) {
      signature.append('|').append(SignPlaceholders.lastUpdate(status.updatedAt()));
    }
    return signature.toString();
  }

  /**
   * Returns the next multiple of intervalTicks strictly after elapsedTicks: 130 with interval 20
   * leaves remainder 10 and gives 140, while 140 leaves remainder 0 and gives 160.
   */
  private long nextFrameAt(int intervalTicks) {
    long remainder = elapsedTicks % intervalTicks;
    return elapsedTicks + (remainder == 0L ? intervalTicks : intervalTicks - remainder);
  }

  /**
   * Scans every line of every frame; the result stays cached in telemetryUsage until
   * invalidateAll.
   */
  private static int telemetryUsage(AnimationLayout layout) {
    int usage = 0;
    for (List<String> frame : layout.frames()) {
      for (String line : frame) {
        if (line.contains("<ping>")) {
          usage |= 1;
        }
        if (line.contains("<status-reason>")) {
          usage |= 2;
        }
        if (line.contains("<last-update>")) {
          usage |= 4;
        }
      }
    }
    return usage;
  }

  /**
   * Record equality compares every field, so a change in any of them makes renderNow rewrite the
   * sign.
   */
  private record RenderSnapshot(ServerState state,
                                int frame,
                                int online,
                                int maximum,
                                String motd,
                                String group,
                                String telemetry) {}

  /**
   * Called after the sign block is updated, with the front lines, colour and glow read back from
   * the sign.
   */
  @FunctionalInterface
  public interface SignViewListener {
    /**
     * Reports a sign whose front side was just written and updated.
     */
    void updated(SignRecord sign, List<Component> lines, DyeColor color, boolean glowingText);
  }
}
