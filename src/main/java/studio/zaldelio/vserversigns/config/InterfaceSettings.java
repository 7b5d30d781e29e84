/*
 * Flattens the interface section of the main config into two immutable lookups keyed by dotted
 * path: one for string values and one for string lists. Each lookup returns a fallback supplied by
 * the caller when the path is absent.
 */
package studio.zaldelio.vserversigns.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class InterfaceSettings {
    private final Map<String, String> text;
    private final Map<String, List<String>> lines;

    private InterfaceSettings(Map<String, String> text, Map<String, List<String>> lines) {
        this.text = Map.copyOf(text);
        this.lines = Map.copyOf(lines);
    }

    public static InterfaceSettings load(FileConfiguration config) {
        ConfigurationSection section = config.getConfigurationSection("interface");
        // Without this section both maps are empty, and every lookup returns its fallback.
        if (section == null) return new InterfaceSettings(Map.of(), Map.of());

        Map<String, String> text = new HashMap<>();
        Map<String, List<String>> lines = new HashMap<>();

        // getKeys(true) walks nested sections, so a value at interface.menu.title is stored as
        // menu.title. Section nodes are neither strings nor lists, so they are skipped.
        for (String key : section.getKeys(true)) {
            if (section.isString(key)) {
                text.put(key, section.getString(key, ""));
            } else if (section.isList(key)) {
                lines.put(key, List.copyOf(section.getStringList(key)));
            }
        }

        return new InterfaceSettings(text, lines);
    }

    public String text(String path, String fallback) {
        return text.getOrDefault(path, fallback);
    }

    public List<String> lines(String path, List<String> fallback) {
        return lines.getOrDefault(path, fallback);
    }
}
