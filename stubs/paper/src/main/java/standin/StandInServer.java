// Stand-in for the Paper server itself: the harness tests drive (start, load, tick, players and their actions) and the runnable start (main).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

public final class StandInServer extends Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String END_OF_INPUT = new String("end of input");

    private final Scheduler scheduler;
    private final List<Plugin> enabled = new ArrayList<>();
    private volatile boolean echo;

    private StandInServer(File folder, Scheduler scheduler) {
        super(folder, scheduler);
        this.scheduler = scheduler;
    }

    // A server rooted at folder, with the world "world", set as Bukkit's server.
    public static StandInServer start(File folder) {
        StandInServer server = new StandInServer(folder.getAbsoluteFile(), new Scheduler());
        server.getPluginsFolder().mkdirs();
        Bukkit.setServer(server);
        return server;
    }

    Scheduler scheduler() { return scheduler; }

    void echo(String player, String line) {
        if (echo) {
            System.out.println("[" + player + "] " + line);
        }
    }

    // Reads plugin.yml from the jar or classes folder; the plug-in joins the shared class loader.
    public Plugin load(File jarOrClassesFolder) {
        return getPluginManager().loadPlugin(jarOrClassesFolder.getAbsoluteFile());
    }

    // Dependencies (depend and softdepend) first; a plug-in whose hard dependency is not loaded is skipped.
    public void enablePlugins() {
        List<Plugin> pending = new ArrayList<>(Arrays.stream(getPluginManager().getPlugins())
                .filter(plugin -> !plugin.isEnabled()).toList());
        while (!pending.isEmpty()) {
            Plugin next = pending.stream().filter(plugin -> dependencies(plugin).stream()
                            .noneMatch(name -> pending.stream().anyMatch(other -> other.getName().equals(name))))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            // Paper does not load a plug-in whose hard dependency is missing at all; here it stays
            // loaded but disabled.
            String missing = next.getDescription().getDepend().stream()
                    .filter(name -> getPluginManager().getPlugin(name) == null).findFirst().orElse(null);
            if (missing != null) {
                next.getLogger().severe("Could not enable " + next.getDescription().getFullName()
                        + ": unknown dependency " + missing);
                continue;
            }
            getPluginManager().enablePlugin(next);
            if (next.isEnabled()) {
                enabled.add(next);
            }
        }
    }

    private static List<String> dependencies(Plugin plugin) {
        List<String> names = new ArrayList<>(plugin.getDescription().getDepend());
        names.addAll(plugin.getDescription().getSoftDepend());
        return names;
    }

    // Disables in reverse enable order (then any other enabled plug-in); this cancels their tasks, listeners and channels.
    public void stop() {
        List<Plugin> order = new ArrayList<>(Arrays.asList(getPluginManager().getPlugins()));
        order.removeAll(enabled);
        order.addAll(enabled);
        order.reversed().forEach(getPluginManager()::disablePlugin);
        enabled.clear();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    // Online, not op, at the spawn of "world", with the offline-mode UUID of the name.
    public Player addPlayer(String name) {
        // No PlayerJoinEvent or other login event is called, unlike a real join.
        StandInPlayer player = new StandInPlayer(this, name, new Location(getWorld("world"), 0.5, 64, 0.5));
        synchronized (players) {
            if (players.containsKey(player.getUniqueId())) {
                throw new IllegalArgumentException(name + " is already online");
            }
            players.put(player.getUniqueId(), player);
        }
        return player;
    }

    public void quit(Player player) {
        getPluginManager().callEvent(new PlayerQuitEvent(player));
        ((StandInPlayer) player).online = false;
        synchronized (players) {
            players.remove(player.getUniqueId());
        }
    }

    public void click(Player player, Block block) {
        getPluginManager().callEvent(new PlayerInteractEvent(player, block, EquipmentSlot.HAND));
    }

    // The lines (at most four, the rest empty) reach the sign when no handler cancels the edit.
    public void editSign(Player player, Block block, String... lines) {
        if (lines.length > 4) {
            throw new IllegalArgumentException("A sign has four lines");
        }
        List<Component> text = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            text.add(i < lines.length ? Component.text(lines[i]) : Component.empty());
        }
        SignChangeEvent event = new SignChangeEvent(block, player, text);
        getPluginManager().callEvent(event);
        if (!event.isCancelled() && block.getState() instanceof Sign sign) {
            for (int i = 0; i < 4; i++) {
                sign.getSide(Side.FRONT).line(i, event.line(i));
            }
            sign.update(true, false);
        }
    }

    public void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // Only the type changes to air: no items drop, unlike a real block break.
            block.setType(Material.AIR);
        }
    }

    public void clickSlot(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot));
    }

    // The start: a server in the working folder running plugins/*.jar, 20 ticks a second, console commands from standard input.
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(new File(System.getProperty("user.dir")));
        server.echo = true;
        File[] jars = Objects.requireNonNullElse(server.getPluginsFolder()
                .listFiles(file -> file.isFile() && file.getName().endsWith(".jar")), new File[0]);
        Arrays.sort(jars, Comparator.comparing(File::getName));
        for (File jar : jars) {
            try {
                server.load(jar);
            } catch (RuntimeException e) {
                System.out.println("Could not load " + jar + ": " + e.getMessage());
            }
        }
        server.enablePlugins();
        System.out.println("Done: " + server.enabled.size() + " plug-in(s) enabled. Type \"stop\" to stop.");

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException e) {
                System.out.println("Console input failed: " + e.getMessage());
            }
            input.add(END_OF_INPUT);
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            String line = input.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
                if (line == END_OF_INPUT || command.equals("stop")) {
                    break;
                }
                if (!command.isEmpty()) {
                    server.dispatchCommand(server.getConsoleSender(), command);
                }
                continue;
            }
            server.tick(1);
            nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
        }
        System.out.println("Stopping the server");
        server.stop();
        System.exit(0);
    }
}
