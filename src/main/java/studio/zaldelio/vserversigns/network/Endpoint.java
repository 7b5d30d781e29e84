/*
 * Holds a validated host and port; parse returns empty for any bad input instead of throwing, and
 * toString puts brackets back around IPv6 hosts.
 */
package studio.zaldelio.vserversigns.network;

import java.util.Optional;

/** Host/port value parsed without DNS lookups. */
public record Endpoint(String host, int port) {

    public Endpoint {
        if (host == null || host.isBlank() || host.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Host is empty or contains whitespace");
        }
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("Port is outside 1-65535");
        }
    }

    public static Optional<Endpoint> parse(String input) {
        if (input == null) return Optional.empty();
        String value = input.trim();
        try {
            if (value.startsWith("[")) {
                int end = value.indexOf(']');
                // Needs text inside the brackets and a port after the colon: [::1]:25565 passes,
                // while [] or a bare [::1] is rejected.
                if (end < 2 || end + 2 >= value.length() || value.charAt(end + 1) != ':') {
                    return Optional.empty();
                }
                return Optional.of(new Endpoint(value.substring(1, end), Integer.parseInt(value.substring(end + 2))));
            }
            // Splits at the last colon, so an unbracketed ::1:25565 gives host ::1 and port 25565.
            int separator = value.lastIndexOf(':');
            if (separator < 1 || separator == value.length() - 1) return Optional.empty();
            return Optional.of(new Endpoint(value.substring(0, separator), Integer.parseInt(value.substring(separator + 1))));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return host.contains(":") ? "[" + host + "]:" + port : host + ':' + port;
    }
}
