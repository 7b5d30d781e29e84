// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known by UUID and name, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
