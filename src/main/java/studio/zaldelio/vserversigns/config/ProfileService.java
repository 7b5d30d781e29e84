/*
 * Loads named sign profiles from profiles.yml in the plugin data folder and answers lookups by
 * name or by SignRecord. If the file is missing, the bundled copy is written there first. reload
 * builds a new map and publishes it with a single assignment to a volatile field, so readers on
 * other threads see either the whole old set or the whole new one. Names are lower-cased, and a
 * profile named default is always present, serving as the fallback for every lookup. A
 * SignRecord's own display name and permission, when non-null, take precedence over its profile's.
 */
package studio.zaldelio.vserversigns.config;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.SignRecord;

public final class ProfileService {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * The map is only ever replaced whole and never mutated, which is why the volatile field alone
     * is enough for readers.
     */
    private volatile Map<String, SignProfile> profiles = Map.of();

    public ProfileService(final JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "profiles.yml");
        if (!this.file.exists()) {
            // Passing false means an existing file is never overwritten.
            plugin.saveResource("profiles.yml", false);
        }
        // Profiles are loaded right away, so lookups work as soon as the constructor returns.
        this.reload();
    }

    public void reload() {
        final var config = YamlConfiguration.loadConfiguration(this.file);
        final var section = config.getConfigurationSection("profiles");
        final var loaded = new LinkedHashMap<String, SignProfile>();
        if (section != null) {
            for (final var rawName : section.getKeys(false)) {
                // The key is lower-cased, but the config paths use the raw name because section
                // lookups need the key as written. Two names differing only in case overwrite each
                // other.
                final var name = rawName.toLowerCase(Locale.ROOT);
                final var path = rawName + ".";
                final var subtitles = new EnumMap<ServerState, String>(ServerState.class);
                final var blocks = new EnumMap<ServerState, Material>(ServerState.class);
                for (final var state : ServerState.values()) {
                    final var subtitle = section.getString(path + "look-subtitles." + state.name());
                    if (subtitle != null) {
                        subtitles.put(state, subtitle);
                    }
                    // A missing entry asks matchMaterial for an empty string. Such entries,
                    // unknown names and non-block materials are all left out, so SignProfile.block
                    // then returns the caller's fallback.
                    final var material = Material.matchMaterial(section.getString(path + "status-blocks." + state.name(), ""));
                    if (material != null && material.isBlock()) {
                        blocks.put(state, material);
                    }
                }
                final var effects = section.getConfigurationSection(path + "effects");
                // Defaults are display name "<id>" and layout "active", with the layout
                // lower-cased. A blank permission or look title is stored as null.
                loaded.put(name, new SignProfile(name,
                    section.getString(path + "display-name", "<id>"),
                    section.getString(path + "layout", "active").toLowerCase(Locale.ROOT),
                    emptyToNull(section.getString(path + "permission")),
                    emptyToNull(section.getString(path + "look-title")),
                    subtitles,
                    blocks,
                    parseEffects(effects)));
            }
        }
        // putIfAbsent keeps a user-defined default profile and adds the built-in one only when
        // none exists, so profiles.get("default") is never null.
        loaded.putIfAbsent("default", defaultProfile());
        this.profiles = Map.copyOf(loaded);
    }

    public SignProfile profile(final SignRecord record) {
        // The record's profile name is used exactly as stored, without the lower-casing the String
        // overload applies.
        return this.profiles.getOrDefault(record.profile(), this.profiles.get("default"));
    }

    public SignProfile profile(final String name) {
        // A null name goes straight to the default profile, and any name not found falls back to
        // it as well.
        return this.profiles.getOrDefault(name == null ? "default" : name.toLowerCase(Locale.ROOT), this.profiles.get("default"));
    }

    public boolean exists(final String name) { return name != null && this.profiles.containsKey(name.toLowerCase(Locale.ROOT)); }
    public Set<String> names() { return this.profiles.keySet(); }
    public Collection<SignProfile> profiles() { return this.profiles.values(); }

    public String displayName(final SignRecord record) {
        return record.displayName() == null ? this.profile(record).displayName() : record.displayName();
    }

    public String permission(final SignRecord record) {
        return record.permission() == null ? this.profile(record).permission() : record.permission();
    }

    private static EffectProfile parseEffects(final ConfigurationSection section) {
        // When there is no effects section, the result is the same as defaultEffects.
        if (section == null) return defaultEffects();
        return new EffectProfile(
            section.getBoolean("enabled", true),
            section.getBoolean("particles-enabled", true),
            section.getBoolean("sounds-enabled", true),
            parseEnum(Particle.class, section.getString("look-particle"), Particle.END_ROD),
            Math.min(20, Math.max(0, section.getInt("look-particle-count", 2))),
            Math.max(1, section.getInt("look-particle-interval-ticks", 12)),
            sound(section.getString("click-sound"), "minecraft:block.note_block.pling"),
            sound(section.getString("success-sound"), "minecraft:entity.enderman.teleport"),
            sound(section.getString("failure-sound"), "minecraft:block.note_block.bass"),
            (float) Math.max(0.0D, section.getDouble("volume", 0.7D)),
            (float) Math.max(0.1D, section.getDouble("pitch", 1.0D)));
    }

    private static SignProfile defaultProfile() {
        return new SignProfile("default", "<id>", "active", null, null, Map.of(), Map.of(), defaultEffects());
    }

    /**
     * These values must match the defaults in parseEffects, so a profile without an effects
     * section behaves like one with an empty section.
     */
    private static EffectProfile defaultEffects() {
        return new EffectProfile(true, true, true, Particle.END_ROD, 2, 12,
            "minecraft:block.note_block.pling", "minecraft:entity.enderman.teleport",
            "minecraft:block.note_block.bass", 0.7F, 1.0F);
    }

    private static String emptyToNull(final String value) { return value == null || value.isBlank() ? null : value.trim(); }

    /**
     * "none" in any case disables the sound by returning null, and a blank value uses the
     * fallback. Anything else is trimmed and lower-cased, so " Block.Note_Block.Hat " becomes
     * "block.note_block.hat".
     */
    private static String sound(final String configured, final String fallback) {
        if (configured == null || configured.isBlank()) return fallback;
        return configured.equalsIgnoreCase("none") ? null : configured.trim().toLowerCase(Locale.ROOT);
    }

    private static <T extends Enum<T>> T parseEnum(final Class<T> type, final String configured, final T fallback) {
        // "none" returns null and a missing or blank value returns the fallback. Otherwise the
        // upper-cased name is resolved, so "flame" becomes FLAME, and an unknown name also returns
        // the fallback.
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("none")) return configured != null && configured.equalsIgnoreCase("none") ? null : fallback;
        try { return Enum.valueOf(type, configured.toUpperCase(Locale.ROOT)); }
        catch (final IllegalArgumentException ignored) { return fallback; }
    }
}
