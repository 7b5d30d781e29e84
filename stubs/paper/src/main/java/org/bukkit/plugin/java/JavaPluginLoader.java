// Stand-in for Paper's org.bukkit.plugin.java.JavaPluginLoader: loads plug-ins into one shared class loader, enables and disables them.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;
    private final SharedClassLoader classLoader;

    // Parent first: in tests the classes already on the classpath are the ones used.
    private static final class SharedClassLoader extends URLClassLoader {
        SharedClassLoader(ClassLoader parent) {
            super("plugins", new URL[0], parent);
        }

        void add(URL url) { addURL(url); }
    }

    public JavaPluginLoader(Server server) {
        this.server = server;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.classLoader = new SharedClassLoader(context != null ? context : ClassLoader.getSystemClassLoader());
    }

    /**
     * Every failure here is an IllegalArgumentException, where Bukkit's loader throws
     * InvalidPluginException.
     */
    public Plugin loadPlugin(File file) {
        PluginDescriptionFile description;
        try (InputStream in = JavaPlugin.resource(file, "plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in " + file);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml of " + file, e);
        }
        JavaPlugin plugin = instantiate(file, description.getMain());
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        description.getCommands().forEach((name, values) -> {
            // Only aliases and usage are copied from plugin.yml; Bukkit also sets each command's
            // description, permission and permission message.
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = values.get("aliases");
            command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(aliases.toString()));
            command.setUsage(values.get("usage") == null ? null : values.get("usage").toString());
            commands.put(name.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), file, commands);
        return plugin;
    }

    private JavaPlugin instantiate(File file, String mainClass) {
        try {
            classLoader.add(file.toURI().toURL());
            Class<?> main = Class.forName(mainClass, true, classLoader);
            return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (MalformedURLException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot load main class " + mainClass + " of " + file, e);
        }
    }

    // As in Paper, a plug-in whose onEnable throws is logged and disabled again (its onDisable runs).
    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.isEnabled()) {
            return;
        }
        javaPlugin.getLogger().info("Enabling " + javaPlugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(true);
        } catch (Throwable e) {
            javaPlugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + javaPlugin.getDescription().getFullName() + " (Is it up to date?)", e);
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        javaPlugin.getLogger().info("Disabling " + javaPlugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable e) {
            javaPlugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + javaPlugin.getDescription().getFullName(), e);
        }
    }
}
