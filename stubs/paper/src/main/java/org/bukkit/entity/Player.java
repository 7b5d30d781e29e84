// Stand-in for Paper's org.bukkit.entity.Player: an online player, plus harness members (lookAt, setPermission, records).
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender, OfflinePlayer, HumanEntity {
    @Override
    String getName();

    boolean isOp();

    void setOp(boolean op);

    boolean isSneaking();

    void setSneaking(boolean sneaking);

    Location getLocation();

    CompletableFuture<Boolean> teleportAsync(Location location);

    Block getTargetBlockExact(int maxDistance);

    Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode);

    void sendSignChange(Location location, List<Component> lines, DyeColor dyeColor, boolean hasGlowingText);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void playSound(Location location, String sound, float volume, float pitch);

    void transfer(String host, int port);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    InventoryView openInventory(Inventory inventory);

    InventoryView getOpenInventory();

    void closeInventory();

    EntityScheduler getScheduler();

    // Harness: the block this player looks at (null looks away).
    void lookAt(Block block);

    // Harness: this player's own setting of a permission, which wins over plugin.yml defaults.
    void setPermission(String name, boolean value);

    // Harness: one line per thing received, in order ("chat: ...", "title: ... | ...", "sign x y z: ...", ...).
    List<String> received();

    // Harness: the bytes of each plugin message sent to this player, in order.
    List<byte[]> pluginMessages();
}
