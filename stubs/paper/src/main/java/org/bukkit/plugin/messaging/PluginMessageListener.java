// Stand-in for Paper's org.bukkit.plugin.messaging.PluginMessageListener: receives plugin messages on a channel.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
