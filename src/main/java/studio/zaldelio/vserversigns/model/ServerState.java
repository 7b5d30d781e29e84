/*
 * States a backend can be in; ServerStatus.state() yields every value except MAINTENANCE.
 */
package studio.zaldelio.vserversigns.model;

public enum ServerState {
    ONLINE,
    FULL,
    OFFLINE,
    MAINTENANCE,
    UNKNOWN
}
