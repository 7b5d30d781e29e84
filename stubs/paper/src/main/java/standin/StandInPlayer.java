// Stand-in for Paper's CraftPlayer: an online player that records everything it receives.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.DyeColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> pluginMessages = Collections.synchronizedList(new ArrayList<>());
    private volatile Location location;
    private volatile Block target;
    private volatile InventoryView view;
    private volatile boolean op;
    private volatile boolean sneaking;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void record(String line) {
        received.add(line);
        server.echo(name, line);
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean isSneaking() { return sneaking; }

    @Override
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT), value); }

    // The player's own setting, else the plugin.yml default; an undeclared permission is op only.
    @Override
    public boolean hasPermission(String name) {
        // Child permissions declared in plugin.yml are not expanded here, unlike Bukkit, which
        // also grants the children of a held permission.
        Boolean own = permissions.get(name.toLowerCase(Locale.ROOT));
        if (own != null) {
            return own;
        }
        Permission declared = server.getPluginManager().getPermission(name);
        return declared != null ? declared.getDefault().getValue(op) : op;
    }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // The future completes at once with true and no PlayerTeleportEvent is called, unlike
        // Paper.
        location = destination.clone();
        record("teleport: " + destination.getWorld().getName() + " " + destination.getBlockX() + " "
                + destination.getBlockY() + " " + destination.getBlockZ());
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void lookAt(Block block) { target = block; }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return getTargetBlockExact(maxDistance, FluidCollisionMode.NEVER);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode) {
        // No ray is traced: only the block given to lookAt is returned, if its centre lies within
        // maxDistance, whatever the facing, the blocks in between or the fluid mode; from 0.5, 64,
        // 0.5 a block at 3, 64, 0 has a centre distance squared of 9.25, so 3 gives null and 4
        // gives the block.
        Block block = target;
        Location at = location;
        if (block == null || !block.getWorld().equals(at.getWorld())) {
            return null;
        }
        double dx = block.getX() + 0.5 - at.getX();
        double dy = block.getY() + 0.5 - at.getY();
        double dz = block.getZ() + 0.5 - at.getZ();
        return dx * dx + dy * dy + dz * dz <= (double) maxDistance * maxDistance ? block : null;
    }

    @Override
    public void sendMessage(String message) { record("chat: " + message); }

    @Override
    public void sendMessage(Component message) { record("chat: " + plain(message)); }

    @Override
    public void sendActionBar(Component message) { record("actionbar: " + plain(message)); }

    @Override
    public void showTitle(Title title) { record("title: " + plain(title.title()) + " | " + plain(title.subtitle())); }

    @Override
    public void sendSignChange(Location location, List<Component> lines, DyeColor dyeColor, boolean hasGlowingText) {
        StringBuilder line = new StringBuilder("sign " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + ":");
        for (int i = 0; i < 4; i++) {
            line.append(i == 0 ? " " : " | ").append(i < lines.size() ? plain(lines.get(i)) : "");
        }
        record(line + " | " + dyeColor + " | glow=" + hasGlowingText);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        record("particle: " + particle + " x" + count);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        record("sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void transfer(String host, int port) { record("transfer: " + host + ":" + port); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // No outgoing-channel registration is checked here; Bukkit throws
        // ChannelNotRegisteredException when the plug-in has not registered the channel.
        pluginMessages.add(message.clone());
        record("message " + channel + ": " + message.length + " bytes");
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView opened = new InventoryView(this, inventory);
        view = opened;
        record("open: " + plain(opened.title()));
        return opened;
    }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public void closeInventory() {
        view = null;
        record("close");
    }

    // A task for a player who has left runs its retired callback instead; none is scheduled once the player is gone.
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> {
            if (!online) {
                return null;
            }
            return server.scheduler().schedule(plugin, 1, 0, scheduled -> {
                if (online) {
                    task.accept(scheduled);
                } else if (retired != null) {
                    retired.run();
                }
            });
        };
    }

    @Override
    public List<String> received() { return received; }

    @Override
    public List<byte[]> pluginMessages() { return pluginMessages; }
}
