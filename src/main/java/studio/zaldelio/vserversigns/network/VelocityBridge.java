/*
 * Talks to the proxy over the BungeeCord plugin-messaging channel: it asks for server addresses
 * and player counts and sends players to servers. Each outgoing message is two writeUTF strings
 * sent through an online player's connection, because Bukkit plugin messages travel over a player.
 * Replies are parsed in onPluginMessageReceived and passed to StatusService, which stores learned
 * endpoints and counts. register has to run before messages can be sent or received.
 */
package studio.zaldelio.vserversigns.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

import studio.zaldelio.vserversigns.scheduler.PlatformScheduler;

public final class VelocityBridge implements PluginMessageListener {

    public static final String CHANNEL = "BungeeCord";
    private final Plugin plugin;
    private final StatusService statuses;
    private final PlatformScheduler scheduler;
    /**
     * Time of the last ServerIP request per lowercased server name, used to space out address
     * refreshes.
     */
    private final Map<String, Long> lastAddressRequests = new ConcurrentHashMap<>();

    public VelocityBridge(Plugin plugin, StatusService statuses, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.statuses = statuses;
        this.scheduler = scheduler;
    }

    public void register() {
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    public void unregister() {
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
    }

    public void requestStatuses(Collection<String> servers) {
        // Any online player can carry the request; with nobody online nothing is sent and no
        // timestamps change.
        Player carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (carrier == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (String server : servers) {
            String target = server.toLowerCase(Locale.ROOT);
            boolean hasEndpoint = statuses.hasVelocityEndpoint(target);
            long lastRequest = lastAddressRequests.getOrDefault(target, 0L);
            // An address is requested when none is known or when the refresh interval has passed:
            // with a refresh of 300000 and a last request at 0, a server with an endpoint is
            // skipped at 200000 and asked again at 300000.
            if (!hasEndpoint || now - lastRequest >= statuses.velocityAddressRefreshMillis()) {
                scheduler.entity(carrier, () -> send(carrier, "ServerIP", server));
                // The time is recorded when the send is scheduled, not when it runs.
                lastAddressRequests.put(target, now);
            }
            // Counts are requested only while no endpoint is known; once one exists, pinging
            // supplies the counts.
            if (!hasEndpoint) {
                scheduler.entity(carrier, () -> send(carrier, "PlayerCount", server));
            }
        }
    }

    public void connect(Player player, String server) throws IOException {
        send(player, "Connect", server);
    }

    private void send(Player player, String subchannel, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // writeUTF writes a two-byte length followed by modified UTF-8, the framing the
            // receiving side reads back with readUTF.
            output.writeUTF(subchannel);
            output.writeUTF(value);
            player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not send a Velocity plugin message.", exception);
        }
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        // Both the legacy name and the namespaced bungeecord:main form are accepted.
        if (!channel.equalsIgnoreCase(CHANNEL) && !channel.equalsIgnoreCase("bungeecord:main")) {
            return;
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(message))) {
            String subchannel = input.readUTF();
            if (subchannel.equals("PlayerCount")) {
                // PlayerCount replies carry the server name and then an int count.
                statuses.updateVelocityCount(input.readUTF().toLowerCase(Locale.ROOT), input.readInt());
            } else if (subchannel.equals("ServerIP")) {
                String server = input.readUTF().toLowerCase(Locale.ROOT);
                String host = input.readUTF();
                // ServerIP replies carry the server name, the host, and an unsigned short port
                // from 0 to 65535.
                int port = input.readUnsignedShort();
                statuses.discoveredVelocityEndpoint(server, host, port);
            }
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().log(Level.FINE, "Ignored malformed Velocity plugin response.", exception);
        }
    }
}
