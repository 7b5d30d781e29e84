// Stand-in for Paper's YamlConfiguration: YAML files through SnakeYAML with Bukkit's path rules.
// Loading never throws: a missing file is silently empty, a broken one is empty and logged.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Read and parse failures are logged as warnings on a logger of its own, where Bukkit logs them at
 * SEVERE on the server logger.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger("StandIn");

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try {
            return load(Files.readString(file.toPath()), file.getPath());
        } catch (IOException exception) {
            LOGGER.warning("Cannot read " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try (reader) {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            return load(text.toString(), "reader");
        } catch (IOException exception) {
            LOGGER.warning("Cannot read configuration: " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    private static YamlConfiguration load(String text, String source) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
            if (root instanceof Map<?, ?> values) {
                fill(config, values);
            } else if (root != null) {
                LOGGER.warning("Cannot load " + source + ": the top level is not a map");
            }
        } catch (RuntimeException exception) {
            LOGGER.warning("Cannot load " + source + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            defaults.getValues(true).forEach((path, value) -> {
                if (!(value instanceof ConfigurationSection) && raw(path) == null) {
                    set(path, value);
                }
            });
        }
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
        }
        Map<String, Object> values = toPlainMap();
        if (!values.isEmpty()) {
            DumperOptions dumper = new DumperOptions();
            dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            dumper.setIndent(2);
            dumper.setSplitLines(false);
            text.append(new Yaml(dumper).dump(values));
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
