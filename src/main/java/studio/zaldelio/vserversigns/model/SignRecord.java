/*
 * Mutable state of one placed server sign: a fixed id, world and block position, plus a target,
 * group, maintenance flag and optional settings that setters can change later. The constructor and
 * the optional-field setters share the same normalizers, so blank values become null and profile
 * falls back to "default". Equality rests on the id alone.
 */
package studio.zaldelio.vserversigns.model;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class SignRecord {

    private final String id;
    private final UUID worldId;
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;
    /**
     * Changeable fields are volatile so an update made on one thread is seen by readers on other
     * threads without locking.
     */
    private volatile ConnectionMode mode;
    private volatile String target;
    private volatile String group;
    private volatile boolean maintenance;
    private final String backingBlockData;
    private volatile String displayName;
    private volatile String profile;
    private volatile String permission;
    private volatile String pool;
    private volatile String fallback;

    public SignRecord(
            String id,
            UUID worldId,
            String worldName,
            int x,
            int y,
            int z,
            ConnectionMode mode,
            String target,
            String group,
            boolean maintenance,
            String backingBlockData) {
        // Short form: profile becomes "default", and display name, permission, pool and fallback
        // stay unset.
        this(id, worldId, worldName, x, y, z, mode, target, group, maintenance, backingBlockData,
                null, "default", null, null, null);
    }

    public SignRecord(
            String id,
            UUID worldId,
            String worldName,
            int x,
            int y,
            int z,
            ConnectionMode mode,
            String target,
            String group,
            boolean maintenance,
            String backingBlockData,
            String displayName,
            String profile,
            String permission,
            String pool,
            String fallback) {
        this.id = id.toLowerCase(Locale.ROOT);
        this.worldId = worldId;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.mode = mode;
        this.target = target;
        // Group is lower-cased but not trimmed, and only null or blank become null, so unlike the
        // other options the word none stays a group name.
        this.group = normalizeGroup(group);
        this.maintenance = maintenance;
        this.backingBlockData = backingBlockData;
        this.displayName = normalizeOptional(displayName);
        // Null, blank or none gives "default"; any other value is trimmed and lower-cased, so "
        // Lobby " becomes "lobby".
        this.profile = normalizeOptional(profile) == null ? "default" : profile.trim().toLowerCase(Locale.ROOT);
        this.permission = normalizeOptional(permission);
        // Lower-cased to match PoolService, which lower-cases pool names both when loading and
        // when looking them up.
        this.pool = normalizeOptional(pool) == null ? null : pool.toLowerCase(Locale.ROOT);
        this.fallback = normalizeOptional(fallback);
    }

    public String id() { return id; }
    public UUID worldId() { return worldId; }
    public String worldName() { return worldName; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public ConnectionMode mode() { return mode; }
    public String target() { return target; }
    /** Lower-cased group name, or null when the sign belongs to no group. */
    public String group() { return group; }
    public boolean maintenance() { return maintenance; }
    public String backingBlockData() { return backingBlockData; }
    public String displayName() { return displayName; }
    public String profile() { return profile; }
    public String permission() { return permission; }
    public String pool() { return pool; }
    public String fallback() { return fallback; }

    public void target(ConnectionMode mode, String target) {
        this.mode = mode;
        this.target = target;
    }

    public void group(String group) {
        this.group = normalizeGroup(group);
    }

    public void maintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public void displayName(String displayName) {
        this.displayName = normalizeOptional(displayName);
    }

    public void profile(String profile) {
        this.profile = normalizeOptional(profile) == null ? "default" : profile.trim().toLowerCase(Locale.ROOT);
    }

    public void permission(String permission) {
        this.permission = normalizeOptional(permission);
    }

    public void pool(String pool) {
        this.pool = normalizeOptional(pool) == null ? null : pool.toLowerCase(Locale.ROOT);
    }

    public void fallback(String fallback) {
        this.fallback = normalizeOptional(fallback);
    }

    /**
     * Tries the world UUID first and then the stored name, so a world recreated under a new UUID
     * still resolves; null when neither is loaded.
     */
    public World world() {
        World world = Bukkit.getWorld(worldId);
        return world != null ? world : Bukkit.getWorld(worldName);
    }

    /**
     * Null when the world is not loaded, so callers must check before use.
     */
    public Location location() {
        World world = world();
        return world == null ? null : new Location(world, x, y, z);
    }

    /**
     * Uses the world UUID rather than its name, so equal coordinates in two worlds give different
     * keys.
     */
    public String locationKey() {
        return worldId + ":" + x + ':' + y + ':' + z;
    }

    private static String normalizeGroup(String value) {
        return value == null || value.isBlank() ? null : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Null, blank or none in any letter case means unset; other values are trimmed.
     */
    private static String normalizeOptional(String value) {
        return value == null || value.isBlank() || value.equalsIgnoreCase("none") ? null : value.trim();
    }

    /**
     * Only the id counts, and the constructor lower-cased it, so ids that differ only in case are
     * the same sign.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof SignRecord other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
