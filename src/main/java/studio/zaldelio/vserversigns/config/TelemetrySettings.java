/*
 * Reads the load-bar settings. The length is clamped to 3..30, so 50 becomes 30, and each symbol
 * is cut to its first code point.
 */
package studio.zaldelio.vserversigns.config;

import org.bukkit.configuration.file.FileConfiguration;

public record TelemetrySettings(int loadBarLength, String loadBarFilled, String loadBarEmpty) {
    public static TelemetrySettings load(final FileConfiguration config) {
        return new TelemetrySettings(
            Math.min(30, Math.max(3, config.getInt("telemetry.load-bar-length", 10))),
            single(config.getString("telemetry.load-bar-filled", "#"), "#"),
            single(config.getString("telemetry.load-bar-empty", "-"), "-"));
    }

    private static String single(final String value, final String fallback) {
        if (value == null || value.isEmpty()) return fallback;
        // Cutting at a code point keeps a character outside the Basic Multilingual Plane whole, so
        // "★★" becomes "★".
        return value.substring(0, value.offsetByCodePoints(0, 1));
    }
}
