// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plug-in's data folder, bundled resources, config.yml, plugin.yml commands and logger.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private FileConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                    Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.commands = commands;
        this.logger = createLogger(description.getName());
    }

    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final PluginMeta getPluginMeta() { return description; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Logger getLogger() { return logger; }

    /**
     * Only the bare name or a plugin.yml alias is looked up, in this plug-in's own table; Bukkit
     * asks the server, also tries the name prefixed with the plug-in's lowercase name and a colon,
     * and returns a command only if this plug-in owns it.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public InputStream getResource(String filename) { return resource(file, filename); }

    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
        }
        File out = new File(dataFolder, path);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (var reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = loaded;
    }

    @Override
    public String toString() { return description == null ? getClass().getName() : description.getFullName(); }

    // Reads only from the plug-in's own jar or classes folder, never from the shared class loader.
    static InputStream resource(File source, String name) {
        try {
            if (source.isDirectory()) {
                File found = new File(source, name);
                return found.isFile() ? new ByteArrayInputStream(Files.readAllBytes(found.toPath())) : null;
            }
            try (ZipFile zip = new ZipFile(source)) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Not registered with the LogManager, so servers started one after another in a JVM do not share handlers.
    private static Logger createLogger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new SimpleFormatter();
        // Each record is printed straight to standard output after a bracketed name; Bukkit's
        // plugin logger instead passes its records on to the server's logger.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (System.out) {
                    System.out.println("[" + name + "] " + formatter.formatMessage(record));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
