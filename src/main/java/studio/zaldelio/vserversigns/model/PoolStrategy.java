package studio.zaldelio.vserversigns.model;

import java.util.Locale;

public enum PoolStrategy {
    /** The first usable target in the pool's order. */
    FIRST_AVAILABLE,
    /** A usable target picked at random on each connection. */
    RANDOM,
    /** Usable targets taken in turn, one step per connection. */
    ROUND_ROBIN,
    /** The usable target with the lowest load. */
    LEAST_PLAYERS;

    /**
     * Matching ignores case and surrounding spaces, and reads '-' and ' ' as '_', so "round-robin"
     * and "Least Players" both match. A missing, blank or unknown value gives FIRST_AVAILABLE
     * rather than null, so a pool always loads with some strategy.
     */
    public static PoolStrategy parse(String input) {
        if (input == null || input.isBlank()) return FIRST_AVAILABLE;
        // Locale.ROOT keeps the upper-casing the same whatever the server's default locale is, so
        // "first_available" still matches under a Turkish locale.
        String value = input.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (PoolStrategy strategy : values()) {
            if (strategy.name().equals(value)) return strategy;
        }
        return FIRST_AVAILABLE;
    }
}
