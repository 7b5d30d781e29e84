/*
 * Keeps on/off feature flags read from toggles.yml in the plugin data folder, and copies the
 * bundled default file there on first run. reload replaces the whole map at once, and enabled
 * reads it without locking. toggle flips one flag, publishes a new map and writes every flag back
 * to disk. The volatile field is only ever swapped for a new immutable map and never changed in
 * place, so readers always see a complete set of flags.
 */
package studio.zaldelio.vserversigns.config;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class FeatureToggleService {

    public enum Feature {
        QUEUE,
        LOOK_DISPLAY,
        LOCKED_SIGNS,
        ANIMATIONS,
        PARTICLES,
        SOUNDS,
        BACKING_BLOCKS,
        PLACEHOLDER_API;

        public String key() {
            // Builds the config key, e.g. LOOK_DISPLAY becomes look-display, read under features.
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    private final JavaPlugin plugin;
    private final File file;
    private volatile Map<Feature, Boolean> values = Map.of();

    public FeatureToggleService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "toggles.yml");
        if (!file.exists()) plugin.saveResource("toggles.yml", false);
        reload();
    }

    public void reload() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Map<Feature, Boolean> loaded = new EnumMap<>(Feature.class);
        for (Feature feature : Feature.values()) {
            // A missing key defaults to true, so a feature stays on unless the file turns it off.
            loaded.put(feature, yaml.getBoolean("features." + feature.key(), true));
        }
        values = Map.copyOf(loaded);
    }

    public boolean enabled(Feature feature) {
        return values.getOrDefault(feature, true);
    }

    /**
     * Synchronized so that two toggles at the same time cannot both copy the same old map and lose
     * one of the changes.
     */
    public synchronized boolean toggle(Feature feature) {
        boolean enabled = !enabled(feature);
        Map<Feature, Boolean> updated = new EnumMap<>(values);
        updated.put(feature, enabled);
        values = Map.copyOf(updated);
        save();
        return enabled;
    }

    private void save() {
        // The file is loaded again before writing, so any other keys it holds are kept and only
        // the features entries are overwritten.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (Feature feature : Feature.values()) {
            yaml.set("features." + feature.key(), enabled(feature));
        }
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save toggles.yml.", exception);
        }
    }
}
