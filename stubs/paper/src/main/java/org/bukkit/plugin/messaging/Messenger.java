// Stand-in for Paper's org.bukkit.plugin.messaging.Messenger: plugin channel registration and delivery of incoming messages.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, key -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.getOrDefault(plugin, Set.of()).remove(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    /**
     * Channel names are not checked here, and a duplicate registration is kept, so its listener
     * runs once per copy; Bukkit validates the name and rejects a duplicate with an
     * IllegalArgumentException.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
    }

    public Set<String> getOutgoingChannels(Plugin plugin) {
        return Set.copyOf(outgoing.getOrDefault(plugin, Set.of()));
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration registration : incoming) {
            if (!sameChannel(registration.channel(), channel)) {
                continue;
            }
            try {
                registration.listener().onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException e) {
                registration.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass incoming plugin message to " + registration.plugin().getName(), e);
            }
        }
    }

    // "BungeeCord" is the legacy name of the "bungeecord:main" channel.
    private static boolean sameChannel(String a, String b) { return a.equals(b) || isBungee(a) && isBungee(b); }

    private static boolean isBungee(String channel) {
        return channel.equals("BungeeCord") || channel.equals("bungeecord:main");
    }
}
