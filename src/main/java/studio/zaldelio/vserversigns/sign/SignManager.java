/*
 * Keeps an in-memory registry of sign records and groups loaded from a repository, and writes each
 * change to sign or group data back through that repository. Signs are indexed three ways: by
 * lower-cased id, by the block location of the sign, and by the location of the block it is
 * attached to. The attached-block index is filled on creation and lazily by neighbour scans.
 * Status, target choice and fallback questions go through the sign's pool when one is found,
 * otherwise through the sign's own mode and target. Mutators are synchronized, while readers use
 * concurrent maps and volatile immutable list snapshots rebuilt whenever the set of signs or
 * groups changes.
 */
package studio.zaldelio.vserversigns.sign;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;

import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerPool;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.model.SignGroup;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.network.PoolService;
import studio.zaldelio.vserversigns.network.StatusService;
import studio.zaldelio.vserversigns.scheduler.PlatformScheduler;
import studio.zaldelio.vserversigns.storage.SignRepository;

public final class SignManager {
    /**
     * Faces scanned by adjacentOwner to find a registered sign that may be attached to a given
     * block.
     */
    private static final List<BlockFace> ADJACENT_FACES = List.of(
            BlockFace.UP,
            BlockFace.DOWN,
            BlockFace.NORTH,
            BlockFace.SOUTH,
            BlockFace.EAST,
            BlockFace.WEST
    );
    private final PlatformScheduler scheduler;
    private final SignRepository repository;
    private final StatusService statuses;
    private final PoolService pools;
    private final Supplier<PluginSettings> settings;
    /**
     * Keyed by lower-cased sign id.
     */
    private final Map<String, SignRecord> signs = new ConcurrentHashMap<>();
    /**
     * Keyed "worldUUID:x:y:z" of the sign block itself, the same format that locationKey builds.
     */
    private final Map<String, SignRecord> signsByLocation = new ConcurrentHashMap<>();
    /**
     * Maps the key of the block a sign is attached to onto that sign. reload clears it and does
     * not rebuild it, so entries return only through create or adjacentOwner.
     */
    private final Map<String, SignRecord> signsByBackingLocation = new ConcurrentHashMap<>();
    /**
     * Reverse of signsByBackingLocation, keyed by sign id. It lets indexBacking and removeIndexes
     * find and drop a sign's old backing key.
     */
    private final Map<String, String> backingLocationBySign = new ConcurrentHashMap<>();
    private final Map<String, SignGroup> groups = new ConcurrentHashMap<>();
    /**
     * Immutable copies handed out by signs() and groups(), so callers can iterate without locking.
     * They are replaced, never mutated.
     */
    private volatile List<SignRecord> signSnapshot = List.of();
    private volatile List<SignGroup> groupSnapshot = List.of();

    public SignManager(
            PlatformScheduler scheduler,
            SignRepository repository,
            StatusService statuses,
            PoolService pools,
            Supplier<PluginSettings> settings
    ) {
        this.scheduler = scheduler;
        this.repository = repository;
        this.statuses = statuses;
        this.pools = pools;
        this.settings = settings;
        // Loads at construction time, so the repository must already be usable here.
        reload();
    }

    public synchronized void reload() {
        signs.clear();
        signs.putAll(repository.loadSigns());
        signsByLocation.clear();
        // currentLocationKey falls back to the stored key when the world is not loaded, so signs
        // in unloaded worlds still get a location entry.
        signs.values().forEach(sign -> signsByLocation.put(currentLocationKey(sign), sign));
        signsByBackingLocation.clear();
        backingLocationBySign.clear();
        groups.clear();
        groups.putAll(repository.loadGroups());
        refreshSnapshots();
    }

    public Collection<SignRecord> signs() {
        return signSnapshot;
    }

    public Collection<SignGroup> groups() {
        return groupSnapshot;
    }

    public Optional<SignRecord> sign(String id) {
        return Optional.ofNullable(signs.get(id.toLowerCase(Locale.ROOT)));
    }

    public Optional<SignRecord> at(Location location) {
        if (location.getWorld() == null) return Optional.empty();
        // Same key format as locationKey, but a missing world yields empty instead of failing on
        // getUID.
        String key = location.getWorld().getUID() + ":" + location.getBlockX()
                + ":" + location.getBlockY() + ":" + location.getBlockZ();
        return Optional.ofNullable(signsByLocation.get(key));
    }

    /**
     * Resolves in three steps: the block is itself a sign, the block is a cached backing block, or
     * a neighbouring sign turns out to be attached to it, which also caches that match.
     */
    public Optional<SignRecord> owning(Block block) {
        Optional<SignRecord> direct = at(block.getLocation());
        if (direct.isPresent()) return direct;
        SignRecord indexed = signsByBackingLocation.get(locationKey(block.getLocation()));
        if (indexed != null) return Optional.of(indexed);
        return adjacentOwner(block);
    }

    /**
     * Reports a sign that already uses the block the sign at signBlock would attach to, either as
     * its own position or as its backing.
     */
    public Optional<SignRecord> backingConflict(Block signBlock) {
        Block wantedBacking = SignBlockUtil.backingBlock(signBlock);
        String wantedKey = locationKey(wantedBacking.getLocation());
        SignRecord direct = signsByLocation.get(wantedKey);
        if (direct != null) return Optional.of(direct);
        SignRecord indexed = signsByBackingLocation.get(wantedKey);
        if (indexed != null) return Optional.of(indexed);
        return adjacentOwner(wantedBacking);
    }

    /**
     * Given a group name that is not yet known, creates and saves that group first. Reusing an
     * existing id replaces the old record and drops its indexes. The backing block's data is
     * stored as a string so it can be restored later.
     */
    public synchronized SignRecord create(String id, Block block, ConnectionMode mode, String target, String group) {
        String normalizedId = id.toLowerCase(Locale.ROOT);
        String normalizedGroup = normalize(group);
        if (normalizedGroup != null && !groups.containsKey(normalizedGroup)) {
            groups.put(normalizedGroup, new SignGroup(normalizedGroup, false));
            refreshGroupSnapshot();
            repository.saveGroups(groups);
        }
        Block backing = SignBlockUtil.backingBlock(block);
        SignRecord sign = new SignRecord(
                normalizedId,
                block.getWorld().getUID(),
                block.getWorld().getName(),
                block.getX(),
                block.getY(),
                block.getZ(),
                mode,
                target,
                normalizedGroup,
                false,
                backing.getBlockData().getAsString()
        );
        SignRecord previous = signs.put(sign.id(), sign);
        // Must run before indexBacking below, because both touch the same id entry in
        // backingLocationBySign. The location removal is conditional on the old record, so it
        // cannot drop the new one.
        if (previous != null) removeIndexes(previous);
        signsByLocation.put(currentLocationKey(sign), sign);
        indexBacking(sign, backing);
        refreshSignSnapshot();
        repository.saveSigns(signs);
        return sign;
    }

    public synchronized boolean remove(String id) {
        SignRecord sign = signs.remove(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        // The backing location is taken from the index as it is removed, so the restore below can
        // still reach it.
        Location backing = removeIndexes(sign);
        refreshSignSnapshot();
        restoreBackingBlock(sign, backing);
        repository.saveSigns(signs);
        return true;
    }

    /**
     * Same teardown as remove, but for a record already in hand and without checking whether it
     * was registered.
     */
    public synchronized void forget(SignRecord sign) {
        signs.remove(sign.id());
        Location backing = removeIndexes(sign);
        refreshSignSnapshot();
        restoreBackingBlock(sign, backing);
        repository.saveSigns(signs);
    }

    public synchronized boolean createGroup(String name) {
        // Blank names and "none" normalise to null and are refused, as are duplicates.
        String normalized = normalize(name);
        if (normalized == null || groups.containsKey(normalized)) return false;
        groups.put(normalized, new SignGroup(normalized, false));
        refreshGroupSnapshot();
        repository.saveGroups(groups);
        return true;
    }

    public synchronized boolean deleteGroup(String name) {
        String normalized = normalize(name);
        if (normalized == null || groups.remove(normalized) == null) return false;
        // Members of the deleted group are left ungrouped, so both signs and groups are saved.
        signs.values().stream()
                .filter(sign -> normalized.equals(sign.group()))
                .forEach(sign -> sign.group(null));
        refreshGroupSnapshot();
        repository.saveGroups(groups);
        repository.saveSigns(signs);
        return true;
    }

    public boolean hasGroup(String name) {
        // Only lower-cases the name; unlike normalize, it does not map blank or "none" to null.
        return groups.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public synchronized boolean assignGroup(String signId, String groupName) {
        SignRecord sign = signs.get(signId.toLowerCase(Locale.ROOT));
        String group = normalize(groupName);
        // Unlike create, the group must already exist.
        if (sign == null || group == null || !groups.containsKey(group)) return false;
        sign.group(group);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean ungroup(String signId) {
        SignRecord sign = signs.get(signId.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.group(null);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean setSignMaintenance(String id, boolean maintenance) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.maintenance(maintenance);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean setGroupMaintenance(String name, boolean maintenance) {
        SignGroup group = groups.get(name.toLowerCase(Locale.ROOT));
        if (group == null) return false;
        group.maintenance(maintenance);
        repository.saveGroups(groups);
        return true;
    }

    public boolean effectiveMaintenance(SignRecord sign) {
        // A sign is in maintenance if its own flag is set, or if its group exists and has the flag
        // set.
        if (sign.maintenance()) return true;
        SignGroup group = sign.group() == null ? null : groups.get(sign.group());
        return group != null && group.maintenance();
    }

    public ServerState state(SignRecord sign) {
        return effectiveMaintenance(sign) ? ServerState.MAINTENANCE : status(sign).state();
    }

    public ServerStatus status(SignRecord sign) {
        ServerPool pool = pools.pool(sign.pool()).orElse(null);
        // The sign's own status is used when no pool is found for it; otherwise the pool's
        // aggregate is used.
        return pool == null ? statuses.status(sign) : pools.aggregate(pool);
    }

    /**
     * Without a resolvable pool, compares the sign's own mode and target, ignoring case. With a
     * pool, any member with the same mode and a target equal ignoring case counts; for example,
     * "Lobby-1" matches "lobby-1".
     */
    public boolean dependsOnTarget(SignRecord sign, ConnectionMode mode, String target) {
        if (sign.pool() == null) return sign.mode() == mode && sign.target().equalsIgnoreCase(target);
        ServerPool pool = pools.pool(sign.pool()).orElse(null);
        if (pool == null) return sign.mode() == mode && sign.target().equalsIgnoreCase(target);
        String normalizedTarget = target.toLowerCase(Locale.ROOT);
        return pool.targets().stream()
                .anyMatch(candidate -> candidate.mode() == mode
                        && candidate.target().toLowerCase(Locale.ROOT).equals(normalizedTarget));
    }

    public Optional<ServerTarget> selectTarget(SignRecord sign) {
        ServerPool pool = pools.pool(sign.pool()).orElse(null);
        if (pool == null) {
            ServerTarget target = new ServerTarget(sign.mode(), sign.target());
            ServerState state = statuses.status(target).state();
            // && binds tighter than ||. ONLINE always qualifies, while UNKNOWN qualifies only when
            // the settings allow unknown connections.
            if (state == ServerState.ONLINE || state == ServerState.UNKNOWN && settings.get().allowUnknownConnection()) {
                return Optional.of(target);
            }
            return Optional.empty();
        }
        return pools.select(pool, settings.get().allowUnknownConnection());
    }

    public Optional<ServerTarget> fallback(SignRecord sign) {
        // The sign's own parsed fallback takes precedence over the pool's.
        Optional<ServerTarget> own = ServerTarget.parse(sign.fallback());
        if (own.isPresent()) return own;
        return pools.pool(sign.pool()).map(ServerPool::fallback);
    }

    public ServerTarget queueTarget(SignRecord sign) {
        // Uses the pool's previewed target when a pool and preview exist, else the sign's own
        // target.
        return pools.pool(sign.pool()).flatMap(pools::preview).orElseGet(() -> new ServerTarget(sign.mode(), sign.target()));
    }

    /**
     * Collects each distinct target any sign can reach, in first-seen order. A pooled sign
     * contributes its pool's members and pool fallback instead of its own target, and every sign
     * contributes its own parsed fallback.
     */
    public Set<ServerTarget> allTargets() {
        Set<ServerTarget> targets = new LinkedHashSet<>();
        signs.values().forEach(sign -> {
            ServerTarget.parse(sign.fallback()).ifPresent(targets::add);
            ServerPool pool = pools.pool(sign.pool()).orElse(null);
            if (pool == null) {
                targets.add(new ServerTarget(sign.mode(), sign.target()));
            } else {
                targets.addAll(pool.targets());
                if (pool.fallback() != null) targets.add(pool.fallback());
            }
        });
        return targets;
    }

    public Set<String> velocityTargets() {
        // Plain target names of VELOCITY-mode entries, deduplicated by name.
        Set<String> targets = new LinkedHashSet<>();
        allTargets().stream()
                .filter(target -> target.mode() == ConnectionMode.VELOCITY)
                .forEach(target -> targets.add(target.target()));
        return targets;
    }

    public void restoreAllBackingBlocks() {
        // Signs with no indexed backing are restored only if their block is still a sign when the
        // task runs.
        signs.values().forEach(this::restoreBackingBlock);
    }

    public synchronized boolean updateTarget(String id, ConnectionMode mode, String target) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.target(mode, target);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean updateDisplayName(String id, String displayName) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.displayName(displayName);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean updateProfile(String id, String profile) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.profile(profile);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean updatePermission(String id, String permission) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.permission(permission);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean updatePool(String id, String pool) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.pool(pool);
        repository.saveSigns(signs);
        return true;
    }

    public synchronized boolean updateFallback(String id, String fallback) {
        SignRecord sign = signs.get(id.toLowerCase(Locale.ROOT));
        if (sign == null) return false;
        sign.fallback(fallback);
        repository.saveSigns(signs);
        return true;
    }

    private void restoreBackingBlock(SignRecord sign) {
        restoreBackingBlock(sign, backingLocation(sign));
    }

    private void restoreBackingBlock(SignRecord sign, Location knownBacking) {
        // The setting is read on each call, so turning it off skips all restores.
        if (!settings.get().restoreBackingBlock()) return;
        Location signLocation = sign.location();
        Location schedulingLocation = knownBacking != null ? knownBacking : signLocation;
        if (schedulingLocation == null) return;
        // Runs on the scheduler region of the backing block when known, else of the sign block.
        scheduler.region(schedulingLocation, () -> {
            try {
                Location target = knownBacking;
                // Without an indexed location, the backing is derived from the world only while
                // the block is still a sign.
                if (target == null && signLocation != null && signLocation.getBlock().getState() instanceof Sign) {
                    target = SignBlockUtil.backingBlock(signLocation.getBlock()).getLocation();
                }
                if (target == null) return;
                // Bukkit.createBlockData throws IllegalArgumentException on an unparsable string,
                // which the catch below absorbs.
                BlockData original = Bukkit.createBlockData(sign.backingBlockData());
                // false applies the data without a physics update.
                target.getBlock().setBlockData(original, false);
            } catch (IllegalArgumentException ignored) {
                // Invalid stored block data is skipped.
            }
        });
    }

    /**
     * Moves the sign's backing entry to this block. The old key is dropped only if it still points
     * at this sign, so another sign now indexed there keeps its entry.
     */
    public void indexBacking(SignRecord sign, Block backing) {
        String key = locationKey(backing.getLocation());
        String previous = backingLocationBySign.put(sign.id(), key);
        if (previous != null && !previous.equals(key)) {
            signsByBackingLocation.remove(previous, sign);
        }
        signsByBackingLocation.put(key, sign);
    }

    private Optional<SignRecord> adjacentOwner(Block backing) {
        for (BlockFace face : ADJACENT_FACES) {
            Block candidate = backing.getRelative(face);
            SignRecord sign = signsByLocation.get(locationKey(candidate.getLocation()));
            // A neighbour counts only if it is registered, still a sign in the world, and attached
            // to exactly this block; the match is then cached.
            if (sign != null && candidate.getState() instanceof Sign
                    && SignBlockUtil.backingBlock(candidate).equals(backing)) {
                indexBacking(sign, backing);
                return Optional.of(sign);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the backing location, or null if none was indexed or its world is not loaded.
     */
    private Location removeIndexes(SignRecord sign) {
        signsByLocation.remove(currentLocationKey(sign), sign);
        String backingKey = backingLocationBySign.remove(sign.id());
        if (backingKey == null) return null;
        signsByBackingLocation.remove(backingKey, sign);
        // Example: "uuid:10:64:-3" becomes a location in that world at 10, 64, -3.
        return locationFromKey(backingKey);
    }

    private Location backingLocation(SignRecord sign) {
        String key = backingLocationBySign.get(sign.id());
        return key == null ? null : locationFromKey(key);
    }

    private String currentLocationKey(SignRecord sign) {
        Location location = sign.location();
        return location == null ? sign.locationKey() : locationKey(location);
    }

    private static String locationKey(Location location) {
        return location.getWorld().getUID() + ":" + location.getBlockX() + ":"
                + location.getBlockY() + ":" + location.getBlockZ();
    }

    private static Location locationFromKey(String key) {
        // Limit 4 keeps any extra colons in the last part, where parseInt then fails. A bad UUID
        // or number throws an IllegalArgumentException subtype, and is turned into null just like
        // an unloaded world.
        String[] parts = key.split(":", 4);
        if (parts.length != 4) return null;
        try {
            World world = Bukkit.getWorld(UUID.fromString(parts[0]));
            return world == null ? null : new Location(world, Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static String normalize(String value) {
        // For example, "Lobby" gives "lobby", while "NONE", "  " and null give null, meaning no
        // group.
        return value == null || value.isBlank() || value.equalsIgnoreCase("none") ? null : value.toLowerCase(Locale.ROOT);
    }

    private void refreshSnapshots() {
        refreshSignSnapshot();
        refreshGroupSnapshot();
    }

    private void refreshSignSnapshot() {
        // Copies the current references, so field changes on existing records show through without
        // a refresh.
        signSnapshot = List.copyOf(signs.values());
    }

    private void refreshGroupSnapshot() {
        groupSnapshot = List.copyOf(groups.values());
    }
}
