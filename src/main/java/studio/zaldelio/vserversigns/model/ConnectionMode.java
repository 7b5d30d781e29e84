package studio.zaldelio.vserversigns.model;

import java.util.Locale;

public enum ConnectionMode {
    /** Moves the player through the Velocity proxy. */
    VELOCITY,
    /** Uses Transfer packets directly to the configured endpoint. */
    DIRECT;

    /**
     * Matching ignores case and accepts several aliases per mode; an unrecognised word returns
     * null, not an exception, so callers must check for null.
     */
    public static ConnectionMode parse(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "velocity", "proxy", "bungee", "bungeecord" -> VELOCITY;
            case "direct", "ip" -> DIRECT;
            default -> null;
        };
    }
}
