// Stand-in for Paper's org.bukkit.Server: worlds, players, plug-ins, schedulers, messenger, console, commands.
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The world named "world" exists from construction, and one scheduler object serves as the Bukkit,
 * global-region and region scheduler, unlike Paper's separate schedulers.
 */
public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler;
    private final GlobalRegionScheduler globalRegionScheduler;
    private final RegionScheduler regionScheduler;

    protected <S extends BukkitScheduler & GlobalRegionScheduler & RegionScheduler> Server(File folder, S scheduler) {
        this.folder = folder;
        this.scheduler = scheduler;
        this.globalRegionScheduler = scheduler;
        this.regionScheduler = scheduler;
        worlds.put("world", new World("world"));
    }

    /**
     * Name, version and online mode are fixed values here, and online mode is always false.
     */
    public String getName() { return "Paper"; }

    public String getVersion() { return "stand-in (MC: 1.21.4)"; }

    public boolean getOnlineMode() { return false; }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    public PluginManager getPluginManager() { return pluginManager; }

    public Messenger getMessenger() { return messenger; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalRegionScheduler; }

    public RegionScheduler getRegionScheduler() { return regionScheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    /**
     * The result is a snapshot copy, so players who join or quit later do not change it.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    public BlockData createBlockData(String data) { return BlockDataImpl.parse(data); }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(owner, size, title);
    }

    // Commands of enabled plug-ins only; an exception in the executor is logged and reported to the sender.
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = Arrays.stream(pluginManager.getPlugins())
                .filter(plugin -> plugin.isEnabled() && plugin instanceof JavaPlugin)
                .map(plugin -> ((JavaPlugin) plugin).getCommand(label)).filter(Objects::nonNull).findFirst().orElse(null);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine
                    + "' in plugin " + command.getPlugin().getDescription().getFullName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
