package studio.zaldelio.vserversigns;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * The plug-in as a server owner runs it: the stand-in server in a temporary folder, bStats opted
 * out, the PlaceholderAPI stand-in and the plug-in from target/classes loaded and enabled.
 */
final class PluginRun implements AutoCloseable {
    /**
     * Written from logging calls that may run off the main thread, hence the copy-on-write list.
     */
    final File folder;
    final StandInServer server;
    final VServerSignsPlugin plugin;
    final World world;
    final List<String> log = new CopyOnWriteArrayList<>();

    private PluginRun(File folder, boolean withPlaceholderApi) throws IOException, URISyntaxException {
        this.folder = folder;
        // The bStats config is written before the server starts, so the plug-in reads itself opted
        // out on its first look and sends nothing.
        Files.createDirectories(new File(folder, "plugins/bStats").toPath());
        Files.writeString(new File(folder, "plugins/bStats/config.yml").toPath(), "enabled: false\n");
        server = StandInServer.start(folder);
        if (withPlaceholderApi) {
            // PlaceholderAPI is loaded from wherever its classes came from, and before the
            // plug-in, so it is already present when the plug-in loads.
            server.load(new File(PlaceholderAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        // The path is relative to the working directory, so the tests must run from the project
        // root with the classes already compiled.
        plugin = (VServerSignsPlugin) server.load(new File("target/classes"));
        // Keeps only the raw message text, not the level or any formatting parameters.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        world = Bukkit.getWorld("world");
    }

    /** Loads without enabling, so a test can write the plug-in's files first (see {@link #file}). */
    static PluginRun load(File folder) throws Exception {
        return new PluginRun(folder, true);
    }

    static PluginRun start(File folder) throws Exception {
        PluginRun run = load(folder);
        run.server.enablePlugins();
        return run;
    }

    File file(String name) {
        return new File(folder, "plugins/VServerSigns/" + name);
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParentFile().toPath());
        Files.writeString(file(name).toPath(), text);
    }

    ConsoleCommandSender console() {
        return server.getConsoleSender();
    }

    /** Runs a command line as the console and returns what the console received for it. */
    List<String> console(String line) {
        // Counts first and slices after, so only the lines this one command produced are returned;
        // the copy keeps later lines out of the result.
        int before = console().received().size();
        server.dispatchCommand(console(), line);
        return List.copyOf(console().received().subList(before, console().received().size()));
    }

    /** What the player received since the given count of received lines. */
    static List<String> since(Player player, int before) {
        return List.copyOf(player.received().subList(before, player.received().size()));
    }

    /** Runs a command line as the player and returns the last line the player received. */
    String say(Player player, String line) {
        int before = player.received().size();
        server.dispatchCommand(player, line);
        // Throws if the command sent the player nothing.
        return since(player, before).getLast();
    }

    /** The sign's front lines as plain text, joined by " | ". */
    static String lines(Block sign) {
        return ((Sign) sign.getState()).getSide(Side.FRONT).lines().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).collect(Collectors.joining(" | "));
    }

    /** A stone block with an oak wall sign on its north face, at x, 64, z. */
    Block wallSign(int x, int z) {
        Block backing = new Location(world, x, 64, z).getBlock();
        // Physics off so placing blocks causes no neighbour updates; the stone goes first because
        // a wall sign hangs on the block behind it.
        backing.setType(Material.STONE, false);
        // North is minus z, so the north-facing sign sits one block north of the stone, e.g. stone
        // at 0, 64, 0 and sign at 0, 64, -1.
        Block sign = new Location(world, x, 64, z - 1).getBlock();
        sign.setBlockData(Bukkit.createBlockData("minecraft:oak_wall_sign[facing=north]"), false);
        return sign;
    }

    /** A wall sign at x, 64, -1 registered by an op's /vsign create, who then looks away. */
    Block create(String id, int x, String arguments) {
        Block sign = wallSign(x, 0);
        Player maker = playerAt("maker-" + id, sign);
        maker.setOp(true);
        server.dispatchCommand(maker, "vsign create " + id + " " + arguments);
        // Stops the maker looking at the sign, so its look effects do not reach the maker in later
        // checks.
        maker.lookAt(null);
        return sign;
    }

    /** A player standing next to the sign and looking at it. */
    Player playerAt(String name, Block sign) {
        Player player = server.addPlayer(name);
        // Centred on the block and two blocks further north, in front of the sign's face: a sign
        // at 0, 64, -1 puts the player at 0.5, 64, -3.5.
        player.teleportAsync(sign.getLocation().clone().add(0.5, 0, -2.5));
        player.lookAt(sign);
        return player;
    }

    /** Ticks until the condition holds; pings finish on other threads. */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 ticks with a 5 ms sleep each, so at least two seconds before giving up; the
        // sleep gives ping threads time to finish.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a condition met on the last tick still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
