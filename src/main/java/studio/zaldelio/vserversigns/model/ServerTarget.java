/*
 * Mode-prefixed backend reference written as mode:target, with a case-insensitive key() that
 * PoolService uses to deduplicate targets.
 */
package studio.zaldelio.vserversigns.model;

import java.util.Locale;
import java.util.Optional;

import studio.zaldelio.vserversigns.network.Endpoint;

/** A concrete backend which can be used as a direct sign target or resolved pool endpoint. */
public record ServerTarget(ConnectionMode mode, String target) {

    public ServerTarget {
        target = target.trim();
    }

    public String key() {
        return mode.name() + ':' + target.toLowerCase(Locale.ROOT);
    }

    public String serialized() {
        return mode.name().toLowerCase(Locale.ROOT) + ':' + target;
    }

    public static Optional<ServerTarget> parse(String input) {
        if (input == null || input.isBlank()) return Optional.empty();
        int separator = input.indexOf(':');
        // Splits at the first colon, so direct:[::1]:25565 gives mode direct and target
        // [::1]:25565; an empty mode or an empty target is rejected.
        if (separator < 1 || separator == input.length() - 1) return Optional.empty();
        ConnectionMode mode = ConnectionMode.parse(input.substring(0, separator));
        String target = input.substring(separator + 1).trim();
        if (mode == null || target.isBlank()) return Optional.empty();
        // Only direct targets must parse as host:port; velocity names are accepted as given.
        if (mode == ConnectionMode.DIRECT && Endpoint.parse(target).isEmpty()) return Optional.empty();
        return Optional.of(new ServerTarget(mode, target));
    }
}
