/*
 * Holds one profile's look and effect settings. subtitle and block return the caller's fallback
 * for any state the profile leaves unset.
 */
package studio.zaldelio.vserversigns.config;

import java.util.Map;

import org.bukkit.Material;

import studio.zaldelio.vserversigns.model.ServerState;

public record SignProfile(
    String name,
    String displayName,
    String layout,
    String permission,
    String lookTitle,
    Map<ServerState, String> lookSubtitles,
    Map<ServerState, Material> statusBlocks,
    EffectProfile effects) {

    public SignProfile {
        // Both maps become unmodifiable copies, and a null key or value throws
        // NullPointerException.
        lookSubtitles = Map.copyOf(lookSubtitles);
        statusBlocks = Map.copyOf(statusBlocks);
    }

    public String subtitle(final ServerState serverState, final String fallback) {
        return this.lookSubtitles.getOrDefault(serverState, fallback);
    }

    public Material block(final ServerState serverState, final Material fallback) {
        return this.statusBlocks.getOrDefault(serverState, fallback);
    }
}
