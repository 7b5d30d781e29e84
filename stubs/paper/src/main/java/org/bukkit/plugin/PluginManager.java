// Stand-in for Paper's org.bukkit.plugin.PluginManager: loaded plug-ins, their permissions, enabling and disabling, and event dispatch by priority.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private final Server server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    public PluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    public Plugin loadPlugin(File file) {
        Plugin plugin = loader.loadPlugin(file);
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name " + plugin.getName() + " in " + file);
        }
        plugins.add(plugin);
        plugin.getDescription().getPermissions().forEach(permission -> permissions.putIfAbsent(permission.getName(), permission));
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() { return plugins.toArray(Plugin[]::new); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) { loader.enablePlugin(plugin); }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        loader.disablePlugin(plugin);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Only public methods are scanned, so a private @EventHandler that Bukkit would also
        // register is skipped here, and a handler with a wrong parameter list is skipped silently
        // where Bukkit logs an error.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    // Handlers of the same priority run in registration order; exceptions are logged and the next handler runs.
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(handler -> handler.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
