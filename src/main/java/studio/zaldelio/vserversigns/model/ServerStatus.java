/*
 * Immutable snapshot of one backend status check, with player counts, message of the day, check
 * time, latency and failure reason; state() turns it into a ServerState.
 */
package studio.zaldelio.vserversigns.model;

public record ServerStatus(
        boolean reachable,
        int online,
        int maximum,
        String motd,
        long updatedAt,
        long latencyMillis,
        String failureReason) {

    public ServerStatus(boolean reachable, int online, int maximum, String motd, long updatedAt) {
        this(reachable, online, maximum, motd, updatedAt, -1L, "");
    }

    public static ServerStatus unknown() {
        return new ServerStatus(false, -1, -1, "", 0L, -1L, "checking");
    }

    public static ServerStatus offline() {
        return offline("unreachable", -1L);
    }

    public static ServerStatus offline(String reason, long latencyMillis) {
        return new ServerStatus(false, -1, -1, "", System.currentTimeMillis(), latencyMillis, reason);
    }

    public ServerState state() {
        // An updatedAt of 0 marks the never-checked placeholder from unknown(), and it is tested
        // first so that placeholder reads UNKNOWN rather than OFFLINE.
        if (updatedAt == 0L) return ServerState.UNKNOWN;
        if (!reachable) return ServerState.OFFLINE;
        // A non-positive maximum means no known limit, so 20 of 20 is FULL but 20 of -1 stays
        // ONLINE.
        if (maximum > 0 && online >= maximum) return ServerState.FULL;
        return ServerState.ONLINE;
    }

    public ServerStatus withPlayerCount(int playerCount, int maximumOverride) {
        // Only a positive override replaces the stored maximum.
        int resolvedMaximum = maximumOverride > 0 ? maximumOverride : maximum;
        return new ServerStatus(
                reachable,
                Math.max(0, playerCount),
                resolvedMaximum,
                motd,
                updatedAt,
                latencyMillis,
                failureReason);
    }
}
