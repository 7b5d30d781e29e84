/*
 * Manages sign animation layouts for each server state. The active set lives in layouts.yml, and
 * named alternatives live in layout-templates.yml. initialize copies the bundled files on first
 * run, moves a layouts section out of config.yml when layouts.yml did not exist yet, and then
 * loads. Until initialize or reload runs, every map is empty. reload rebuilds the active layouts
 * and a lookup of every named layout set, and publishes them through volatile fields as immutable
 * maps. applyTemplate backs up layouts.yml and overwrites its layouts with a template's, but the
 * cached layouts change only on the next reload.
 */
package studio.zaldelio.vserversigns.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.DyeColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import studio.zaldelio.vserversigns.model.ServerState;

public final class LayoutService {

    /**
     * Millisecond precision keeps backups made within the same second from sharing a file name.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final JavaPlugin plugin;
    private final File layoutsFile;
    private final File templatesFile;

    /**
     * Holds one layout per ServerState after reload. It is also the fallback for any unknown
     * source name.
     */
    private volatile Map<ServerState, AnimationLayout> layouts = Map.of();
    /**
     * Maps "active" and each lower-cased template name to that set's layouts for each state.
     */
    private volatile Map<String, Map<ServerState, AnimationLayout>> namedLayouts = Map.of();
    private volatile Set<String> templateNames = Set.of();
    /**
     * Holds the template name recorded in layouts.yml, or "custom" when that key is absent.
     */
    private volatile String sourceTemplate = "custom";

    public LayoutService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.layoutsFile = new File(plugin.getDataFolder(), "layouts.yml");
        this.templatesFile = new File(plugin.getDataFolder(), "layout-templates.yml");
    }

    public void initialize(FileConfiguration mainConfig) {
        // Captured before saveResource creates the file, because afterwards exists() would be true
        // and migration would never run.
        boolean needsLegacyMigration = !layoutsFile.exists();
        if (!layoutsFile.exists()) plugin.saveResource("layouts.yml", false);
        if (!templatesFile.exists()) plugin.saveResource("layout-templates.yml", false);

        // Migration writes into the freshly copied layouts.yml before reload reads it.
        if (needsLegacyMigration) migrateLegacyLayouts();
        reload(mainConfig);
    }

    public void reload(FileConfiguration mainConfig) {
        YamlConfiguration active = YamlConfiguration.loadConfiguration(layoutsFile);
        YamlConfiguration templates = YamlConfiguration.loadConfiguration(templatesFile);

        sourceTemplate = active.getString("source-template", "custom");

        ConfigurationSection templateRoot = templates.getConfigurationSection("templates");
        // Keeps the key case used in the file, while the keys of namedLayouts are lower-cased.
        templateNames = templateRoot == null ? Set.of() : Set.copyOf(new LinkedHashSet<>(templateRoot.getKeys(false)));

        // Default color and glow come from the main config. They apply when a state's section is
        // absent or leaves them out, and an unknown color name falls back to BLACK.
        DyeColor defaultColor = parseColor(mainConfig.getString("settings.default-sign-color", "BLACK"), DyeColor.BLACK);
        boolean defaultGlow = mainConfig.getBoolean("settings.default-glowing-text", false);

        Map<ServerState, AnimationLayout> loaded = new EnumMap<>(ServerState.class);
        // Every state gets an entry even without a section, so layouts.get(state) is never null
        // after reload.
        for (ServerState state : ServerState.values()) {
            ConfigurationSection section = active.getConfigurationSection("layouts." + state.name());
            loaded.put(state, parseLayout(state, section, defaultColor, defaultGlow));
        }
        this.layouts = Map.copyOf(loaded);

        Map<String, Map<ServerState, AnimationLayout>> named = new LinkedHashMap<>();
        // "active" is put first, so a template whose name lower-cases to "active" replaces it. Of
        // two templates that differ only in case, the later one wins.
        named.put("active", layouts);
        if (templateRoot != null) {
            for (String name : templateRoot.getKeys(false)) {
                ConfigurationSection template = templateRoot.getConfigurationSection(name);
                // Template keys that hold a plain value instead of a section are skipped.
                if (template == null) continue;
                Map<ServerState, AnimationLayout> templateLayouts = new EnumMap<>(ServerState.class);
                for (ServerState state : ServerState.values()) {
                    templateLayouts.put(state, parseLayout(state, template.getConfigurationSection(state.name()), defaultColor, defaultGlow));
                }
                named.put(name.toLowerCase(Locale.ROOT), Map.copyOf(templateLayouts));
            }
        }
        this.namedLayouts = Map.copyOf(named);
    }

    public Map<ServerState, AnimationLayout> layouts() {
        return layouts;
    }

    /**
     * A null source means the active set. An unknown name, e.g. "Neon", lower-cases to "neon",
     * finds no entry and falls back to the active set. Before the first reload every map is empty,
     * so this returns null.
     */
    public AnimationLayout layout(String source, ServerState state) {
        Map<ServerState, AnimationLayout> selected = namedLayouts.getOrDefault(source == null ? "active" : source.toLowerCase(Locale.ROOT), layouts);
        return selected.getOrDefault(state, layouts.get(state));
    }

    public Set<String> templateNames() {
        return templateNames;
    }

    public String sourceTemplate() {
        return sourceTemplate;
    }

    /**
     * Reads the template file as it is on disk now, not the cached templateNames. Returns false
     * when there is no templates section, no key matches, the match is not a section, or an I/O
     * step fails.
     */
    public boolean applyTemplate(String requestedName) {
        YamlConfiguration templates = YamlConfiguration.loadConfiguration(templatesFile);
        ConfigurationSection root = templates.getConfigurationSection("templates");
        if (root == null) return false;

        // Matching ignores case. If several keys differ only in case, the first in file order
        // wins.
        String name = root.getKeys(false).stream().filter(candidate -> candidate.equalsIgnoreCase(requestedName)).findFirst().orElse(null);
        if (name == null) return false;

        ConfigurationSection source = root.getConfigurationSection(name);
        if (source == null) return false;

        try {
            File backupDirectory = new File(plugin.getDataFolder(), "backups");
            if (!backupDirectory.exists() && !backupDirectory.mkdirs()) {
                throw new IOException("Could not create the backup directory");
            }
            File backup = new File(backupDirectory, "layouts-" + LocalDateTime.now().format(BACKUP_TIME) + ".yml");
            // The backup is taken before anything is written. If the copy fails, the method
            // returns false without writing layouts.yml.
            Files.copy(layoutsFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            YamlConfiguration active = YamlConfiguration.loadConfiguration(layoutsFile);
            // Clearing first means states the template does not define are removed rather than
            // merged with the old layouts.
            active.set("layouts", null);
            ConfigurationSection destination = active.createSection("layouts");
            // Rebuilds nested sections key by key inside the destination.
            copySection(source, destination);
            active.set("source-template", name.toLowerCase(Locale.ROOT));
            active.save(layoutsFile);

            // Only the name changes in memory. layouts and namedLayouts keep the old data until
            // reload is called.
            sourceTemplate = name.toLowerCase(Locale.ROOT);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not apply layout template '" + name + "'.", exception);
            return false;
        }
    }

    /**
     * Called only when layouts.yml was just created. It reads the layouts section straight from
     * config.yml on disk and writes it into layouts.yml with source-template set to
     * migrated-from-config. If config.yml has no such section, the bundled layouts.yml stays as
     * copied. The section in config.yml is left in place.
     */
    private void migrateLegacyLayouts() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration legacy = YamlConfiguration.loadConfiguration(configFile);
        ConfigurationSection legacyLayouts = legacy.getConfigurationSection("layouts");
        if (legacyLayouts == null) return;

        try {
            YamlConfiguration active = YamlConfiguration.loadConfiguration(layoutsFile);
            active.set("layouts", null);
            ConfigurationSection destination = active.createSection("layouts");
            copySection(legacyLayouts, destination);
            active.set("source-template", "migrated-from-config");
            active.save(layoutsFile);
            plugin.getLogger().info("Migrated existing sign layouts from config.yml to layouts.yml.");
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not migrate legacy sign layouts.", exception);
        }
    }

    /**
     * Builds the layout for one state. A null section gives interval 20, the given defaults and
     * one placeholder frame. Each frame must be a YAML list, and other entries are skipped. Lines
     * are padded or cut to exactly four: [a, b] becomes [a, b, "", ""], and a frame of six lines
     * keeps only the first four. Items that are not strings are turned into text with
     * String.valueOf.
     */
    private static AnimationLayout parseLayout(ServerState state, ConfigurationSection section, DyeColor defaultColor, boolean defaultGlow) {
        int interval = section == null ? 20 : Math.max(1, section.getInt("interval-ticks", 20));
        DyeColor color = section == null ? defaultColor : parseColor(section.getString("sign-color"), defaultColor);
        boolean glow = section == null ? defaultGlow : section.getBoolean("glowing-text", defaultGlow);

        List<List<String>> frames = new ArrayList<>();
        if (section != null) {
            for (Object rawFrame : section.getList("frames", List.of())) {
                if (!(rawFrame instanceof List<?> rawLines)) continue;
                List<String> lines = new ArrayList<>(4);
                for (int i = 0; i < 4; i++) lines.add(i < rawLines.size() ? String.valueOf(rawLines.get(i)) : "");
                frames.add(lines);
            }
        }
        // The fallback frame shows the state name in brackets over a server tag, so an
        // unconfigured state still shows on signs.
        if (frames.isEmpty()) frames.add(List.of("<gray>[" + state.name() + "]</gray>", "<server>", "", ""));
        return new AnimationLayout(interval, color, glow, frames);
    }

    /**
     * Looks up the enum without regard to case. A null or unknown name returns the fallback.
     */
    private static DyeColor parseColor(String input, DyeColor fallback) {
        if (input == null) return fallback;
        try {
            return DyeColor.valueOf(input.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Recreates nested sections in the destination and copies leaf values, such as frame lists, as
     * they are. A destination key with the same name is overwritten.
     */
    private static void copySection(ConfigurationSection source, ConfigurationSection destination) {
        for (String key : source.getKeys(false)) {
            Object value = source.get(key);
            if (value instanceof ConfigurationSection child) {
                copySection(child, destination.createSection(key));
            } else {
                destination.set(key, value);
            }
        }
    }
}
