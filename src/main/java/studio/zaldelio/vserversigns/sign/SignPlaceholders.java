/*
 * Builds the immutable placeholder map for one sign's display from its record, its resolved state
 * and its status. Negative numeric status fields become "?" and blank text becomes "-" or "none".
 * A load percentage drives both the percent value and a text bar built from the telemetry
 * settings.
 */
package studio.zaldelio.vserversigns.sign;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.config.TelemetrySettings;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.SignRecord;

public final class SignPlaceholders {
    private SignPlaceholders() {
    }

    /**
     * Map.copyOf rejects null values, so every value put here, including the profile and the motd,
     * must be non-null.
     */
    public static Map<String, Object> values(
            SignRecord sign,
            ServerState state,
            ServerStatus status,
            ProfileService profiles,
            TelemetrySettings telemetry
    ) {
        int percent = percentage(status);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", sign.id());
        // A literal "<id>" in the profile's display name is replaced by the sign id. The result
        // feeds both "name" and "server".
        String displayName = profiles.displayName(sign).replace("<id>", sign.id());
        values.put("name", displayName);
        values.put("server", displayName);
        values.put("target", sign.target());
        values.put("mode", sign.mode().name().toLowerCase(Locale.ROOT));
        values.put("group", sign.group() == null ? "none" : sign.group());
        values.put("pool", sign.pool() == null ? "none" : sign.pool());
        values.put("profile", sign.profile());
        values.put("online", status.online() < 0 ? "?" : status.online());
        values.put("max", status.maximum() < 0 ? "?" : status.maximum());
        values.put("motd", status.motd().isBlank() ? "-" : status.motd());
        values.put("status", state.name().toLowerCase(Locale.ROOT));
        values.put("ping", status.latencyMillis() < 0 ? "?" : status.latencyMillis());
        values.put("status-reason", status.failureReason().isBlank() ? "none" : status.failureReason());
        values.put("percent", percent < 0 ? "?" : percent);
        values.put("bar", bar(percent, telemetry));
        values.put("last-update", lastUpdate(status.updatedAt()));
        return Map.copyOf(values);
    }

    private static int percentage(ServerStatus status) {
        // -1 marks an unknown load when the online count is unknown or the maximum is not
        // positive, which also avoids dividing by zero.
        if (status.online() < 0 || status.maximum() <= 0) {
            return -1;
        }
        // Rounded and clamped to 0..100. For example, 37 of 50 gives 74, and 120 of 100 gives 100.
        return Math.min(100, Math.max(0, (int) Math.round(status.online() * 100D / status.maximum())));
    }

    private static String bar(int percent, TelemetrySettings settings) {
        // An unknown load renders the full length as empty cells.
        if (percent < 0) {
            return settings.loadBarEmpty().repeat(settings.loadBarLength());
        }
        // For example, with a length of 10 and 74 percent, 7.4 rounds to 7 filled cells and 3
        // empty ones.
        int filled = (int) Math.round(settings.loadBarLength() * percent / 100D);
        return settings.loadBarFilled().repeat(filled)
                + settings.loadBarEmpty().repeat(settings.loadBarLength() - filled);
    }

    static String lastUpdate(long updatedAt) {
        // Zero means the status was never updated.
        if (updatedAt == 0L) {
            return "never";
        }
        // Whole elapsed seconds, floored at zero so a timestamp in the future reads "0s ago". For
        // example, 125000 ms is 125 s, which gives "2m ago" through floor division.
        long seconds = Math.max(0L, (System.currentTimeMillis() - updatedAt) / 1000L);
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        return seconds / 60L + "m ago";
    }
}
