// Stand-in for Paper's org.bukkit.Bukkit: static access to the one running Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /**
     * Replaces any server already set, while Bukkit's setServer throws when a server is already
     * set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Messenger getMessenger() { return server.getMessenger(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }

    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static World getWorld(UUID uid) { return server.getWorld(uid); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
