/*
 * Sends a player to a sign's chosen backend, through the proxy bridge for VELOCITY targets or by a
 * transfer to a host and port otherwise. The connecting message and success effect go out before
 * the attempt; an IOException or RuntimeException instead triggers the failure effect, a log
 * warning and a connect-failed message, and false is returned.
 */
package studio.zaldelio.vserversigns.network;

import java.io.IOException;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.sign.EffectService;

public final class ConnectionService {

    private final Plugin plugin;
    private final VelocityBridge velocity;
    private final MessageService messages;
    private final EffectService effects;

    public ConnectionService(Plugin plugin, VelocityBridge velocity, MessageService messages, EffectService effects) {
        this.plugin = plugin;
        this.velocity = velocity;
        this.messages = messages;
        this.effects = effects;
    }

    public boolean connect(Player player, SignRecord sign, ServerTarget target) {
        messages.send(player, "connecting", Map.of("server", target.target()));
        effects.success(player, sign);
        try {
            if (target.mode() == ConnectionMode.VELOCITY) {
                velocity.connect(player, target.target());
            } else {
                // orElseThrow turns an unparsable target into a NoSuchElementException, which the
                // catch below handles like any other failure.
                Endpoint endpoint = Endpoint.parse(target.target()).orElseThrow();
                player.transfer(endpoint.host(), endpoint.port());
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            effects.failure(player, sign);
            plugin.getLogger().warning("Connection through sign '" + sign.id() + "' failed: " + exception.getMessage());
            // Map.of rejects null values, so a missing exception message is replaced first.
            messages.send(player, "connect-failed", Map.of("error", exception.getMessage() == null ? "unknown error" : exception.getMessage()));
            return false;
        }
    }
}
