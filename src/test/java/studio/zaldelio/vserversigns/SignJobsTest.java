/*
 * Runs the plugin's sign handling end to end. Each test starts a PluginRun in a fresh folder and
 * places wall signs. It registers them through /vsign create or by writing a marker line, then
 * ticks the server and checks the drawn lines, the sign's look, the backing block's material and
 * the saved signs.yml. The helpers keep each step to what a player does: an op looks at a block
 * before each command, and events are fired through the plugin manager to see whether a listener
 * cancelled them. Tests that need their own files use PluginRun.load, write the files, and only
 * then call enablePlugins.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Jobs 3 to 6 and 16: signs made by command and by marker text, drawn, removed and protected. */
class SignJobsTest {
    /**
     * Chat lines a player receives are recorded with a 'chat: ' tag ahead of the plugin's prefix.
     * Console replies, as in the remove test, carry only '[VSigns] '.
     */
    private static final String PREFIX = "chat: [VSigns] ";

    /**
     * JUnit gives each test a new empty folder, so signs.yml and the other files never carry over
     * between tests.
     */
    @TempDir
    File folder;

    @Test
    void createRegistersSavesAndDrawsOnTheNextTick() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block hub = run.wallSign(0, 5);
            Block shop = run.wallSign(3, 5);
            Player admin = admin(run, hub);
            // The id 'Hub' and the group 'Lobby' are stored in lower case, as the saved hub and
            // lobby below show. The reply already echoes the lowered id.
            assertEquals(PREFIX + "Created sign hub -> hub (velocity).",
                    create(run, admin, hub, "Hub velocity hub Lobby"));
            // 'proxy' is accepted as a mode and reported as velocity.
            assertEquals(PREFIX + "Created sign shop -> shop (velocity).", create(run, admin, shop, "shop proxy shop"));

            // No tick has run yet, so reading the file back shows that create saves at once.
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(run.file("signs.yml"));
            assertEquals(Set.of("hub", "shop"), saved.getConfigurationSection("signs").getKeys(false));
            // The entry keeps the backing block's data from before it was recoloured (plain
            // stone). The removal tests check that this block is put back.
            assertEquals(List.of("VELOCITY", "hub", "lobby", 0, 64, 4, "minecraft:stone"),
                    List.of(saved.getString("signs.hub.mode"), saved.getString("signs.hub.target"),
                            saved.getString("signs.hub.group"), saved.getInt("signs.hub.x"),
                            saved.getInt("signs.hub.y"), saved.getInt("signs.hub.z"),
                            saved.getString("signs.hub.backing-block-data")));

            // One tick must pass before the lines and colours are checked; the test name says
            // drawing happens on the next tick rather than inside the command.
            run.server.tick(1);
            // The bundled UNKNOWN layout: a velocity target with no proxy reply stays unknown.
            assertEquals("[UNKNOWN] | hub | checking | ", PluginRun.lines(hub));
            assertEquals("[UNKNOWN] | shop | checking | ", PluginRun.lines(shop));
            // The backing block south of the sign turns gray concrete for the unknown state. In
            // these tests offline is red, online lime, full orange and maintenance yellow.
            assertEquals(Material.GRAY_CONCRETE, hub.getRelative(BlockFace.SOUTH).getType());
        }
    }

    @Test
    void createRefusesEachMistake() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block taken = run.wallSign(0, 5);
            Block free = run.wallSign(2, 5);
            Block backing = taken.getRelative(BlockFace.SOUTH);
            // A standing sign set on top of the taken sign's backing block rests on that same
            // block. The backing-block check must catch it even though the sign cell itself is
            // free.
            Block onSameBacking = backing.getRelative(BlockFace.UP);
            onSameBacking.setBlockData(Bukkit.createBlockData("minecraft:oak_sign"), false);
            Player admin = admin(run, taken);
            create(run, admin, taken, "taken velocity hub");

            // Each call below makes one mistake against the free sign, so each message proves one
            // check. The last assertion shows that none of them saved anything.
            assertEquals(PREFIX + "Ids are 1-48 letters, digits, _ or -.",
                    create(run, admin, free, "bad.id velocity hub"));
            assertEquals(PREFIX + "Mode must be velocity or direct.", create(run, admin, free, "new carrier hub"));
            assertEquals(PREFIX + "Invalid target; direct needs host:port.",
                    create(run, admin, free, "new direct localhost"));
            // Ids are matched regardless of case: TAKEN clashes with the stored taken, and the
            // message echoes the id as typed.
            assertEquals(PREFIX + "Sign TAKEN already exists.", create(run, admin, free, "TAKEN velocity hub"));
            // Looking at the stone backing block instead of a sign gives the range message, even
            // though the block is close.
            assertEquals(PREFIX + "Look at a sign within 6 blocks.", create(run, admin, backing, "new velocity hub"));
            assertEquals(PREFIX + "This spot already has a managed sign (taken).",
                    create(run, admin, taken, "new velocity hub"));
            assertEquals(PREFIX + "Sign taken already uses this backing block.",
                    create(run, admin, onSameBacking, "new velocity hub"));
            assertEquals(PREFIX + "Group names are 1-48 letters, digits, _ or -.",
                    create(run, admin, free, "new velocity hub bad.group"));

            YamlConfiguration saved = YamlConfiguration.loadConfiguration(run.file("signs.yml"));
            assertEquals(Set.of("taken"), saved.getConfigurationSection("signs").getKeys(false));
        }
    }

    @Test
    void writingTheMarkerRegistersTheSign() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block hub = run.wallSign(0, 5);
            Block shop = run.wallSign(2, 5);
            Block wrong = run.wallSign(4, 5);
            Player admin = admin(run, hub);
            // Only messages sent after this count are compared, so anything received earlier is
            // left out.
            int before = admin.received().size();
            run.server.editSign(admin, hub, "[VServerSign]", "Hub", "velocity", "hub");
            // Spaces and case around the marker are ignored, and bungee is taken as velocity, as
            // the second reply shows.
            run.server.editSign(admin, shop, " [vsign] ", "shop", "bungee", "shop");
            run.server.editSign(admin, wrong, "[VSign]", "wrong", "carrier", "x");
            assertEquals(List.of(PREFIX + "Created sign hub -> hub (velocity).",
                    PREFIX + "Created sign shop -> shop (velocity).",
                    PREFIX + "Mode must be velocity or direct."), PluginRun.since(admin, before));

            run.server.tick(1);
            assertEquals("[UNKNOWN] | hub | checking | ", PluginRun.lines(hub));
            assertEquals("[UNKNOWN] | shop | checking | ", PluginRun.lines(shop));
            // A refused marker leaves the player's text on the sign untouched, and nothing is
            // saved for it.
            assertEquals("[VSign] | wrong | carrier | x", PluginRun.lines(wrong));
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(run.file("signs.yml"));
            assertEquals(Set.of("hub", "shop"), saved.getConfigurationSection("signs").getKeys(false));
        }
    }

    @Test
    void eachStateIsDrawnFromItsLayoutAndFramesAdvance() throws Exception {
        // load is used rather than start, so layouts.yml is written before enablePlugins reads it.
        // The status server answers with 7 online of 20 and the text Hello.
        try (PluginRun run = PluginRun.load(folder); StatusServer backend = new StatusServer(0, 7, 20, "Hello")) {
            int unusedPort;
            // Binding port 0 and then closing the socket gives a port nothing listens on, so the
            // direct ping to it is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                unusedPort = socket.getLocalPort();
            }
            // Colour names are read without regard to case (green, BLUE, yellow). ONLINE, OFFLINE
            // and MAINTENANCE have one frame each, UNKNOWN has two switched every 4 ticks, and
            // FULL has no section.
            run.write("layouts.yml", """
                    layouts:
                      ONLINE:
                        sign-color: green
                        frames:
                          - ["N <name>", "<online>/<max> <percent>%", "<motd>", "<bar>"]
                      UNKNOWN:
                        interval-ticks: 4
                        sign-color: BLUE
                        glowing-text: true
                        frames:
                          - ["<red>U <id>", "<status>", "<mode>", "<status-reason>"]
                          - ["U2 <target>"]
                      OFFLINE:
                        sign-color: RED
                        frames:
                          - ["O <server>", "<status-reason>", "<online>/<max>", "<bar>"]
                      MAINTENANCE:
                        sign-color: yellow
                        glowing-text: true
                        frames:
                          - ["M <name>", "<group>"]
                    """);
            run.server.enablePlugins();
            Block hub = run.wallSign(0, 5);
            Block shop = run.wallSign(2, 5);
            Block game = run.wallSign(4, 5);
            Player admin = admin(run, hub);
            create(run, admin, hub, "hub velocity hub lobby");
            create(run, admin, shop, "shop direct 127.0.0.1:" + unusedPort);
            create(run, admin, game, "game direct 127.0.0.1:" + backend.port());

            Set<String> hubFrames = new LinkedHashSet<>();
            // Twelve ticks span three 4-tick intervals, so both UNKNOWN frames appear. The set
            // keeps each distinct text once, in the order seen.
            for (int i = 0; i < 12; i++) {
                run.server.tick(1);
                hubFrames.add(PluginRun.lines(hub));
            }
            // The <red> tag leaves no text behind, and a one-line frame blanks the other three
            // lines.
            assertEquals(Set.of("U hub | unknown | velocity | checking", "U2 hub |  |  | "), hubFrames);
            // Blue text and glow come from the UNKNOWN section, and every state here also waxes
            // the sign.
            assertEquals(List.of(DyeColor.BLUE, true, true, Material.GRAY_CONCRETE), look(hub));

            // Pings take real time, so the test ticks until the first OFFLINE frame appears rather
            // than for a fixed count.
            run.tickUntil(() -> PluginRun.lines(shop).startsWith("O "));
            // The refused target shows ?/? for the counts and 'refused' as the reason, and all ten
            // bar cells are empty.
            assertEquals("O shop | refused | ?/? | ----------", PluginRun.lines(shop));
            assertEquals(List.of(DyeColor.RED, false, true, Material.RED_CONCRETE), look(shop));

            run.tickUntil(() -> PluginRun.lines(game).startsWith("N "));
            // 7 of 20 is 35%, and the ten-cell bar shows four cells filled.
            assertEquals("N game | 7/20 35% | Hello | ####------", PluginRun.lines(game));
            assertEquals(List.of(DyeColor.GREEN, false, true, Material.LIME_CONCRETE), look(game));
            // FULL has no section: the placeholder frame in the default colour.
            backend.setOnline(20);
            // Reaching 20 of 20 switches the state from ONLINE to FULL once a later ping lands.
            run.tickUntil(() -> PluginRun.lines(game).startsWith("[FULL]"));
            assertEquals("[FULL] | game |  | ", PluginRun.lines(game));
            // The backing turns orange for FULL even though that state has no layout section.
            assertEquals(List.of(DyeColor.BLACK, false, true, Material.ORANGE_CONCRETE), look(game));

            // Maintenance overrides the hub's unknown state and is drawn after the next tick.
            // <group> prints the stored lower-case group.
            run.console("vsign maintenance hub on");
            run.server.tick(1);
            assertEquals("M hub | lobby |  | ", PluginRun.lines(hub));
            assertEquals(List.of(DyeColor.YELLOW, true, true, Material.YELLOW_CONCRETE), look(hub));
        }
    }

    @Test
    void aSignWhoseBlockIsNoLongerASignIsForgotten() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            // An integrity check every 20 ticks lets tickUntil see the missing sign noticed
            // quickly.
            run.write("config.yml", "performance:\n  integrity-check-ticks: 20\n");
            run.server.enablePlugins();
            Block hub = run.wallSign(0, 5);
            Block backing = hub.getRelative(BlockFace.SOUTH);
            create(run, admin(run, hub), hub, "hub velocity hub");
            run.server.tick(1);
            assertEquals(Material.GRAY_CONCRETE, backing.getType());

            // The sign is replaced with air directly, not broken through a player, so the
            // integrity check has to be what notices it.
            hub.setType(Material.AIR);
            // The stored stone coming back shows the removal has run.
            run.tickUntil(() -> backing.getType() == Material.STONE);
            assertTrue(run.log.contains("Managed sign 'hub' no longer exists; removing its registration."),
                    run.log.toString());
            assertFalse(YamlConfiguration.loadConfiguration(run.file("signs.yml")).isSet("signs.hub"));
        }
    }

    @Test
    void removeUnregistersAndRestoresTheBackingBlock() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block hub = run.wallSign(0, 5);
            Block shop = run.wallSign(2, 5);
            Player admin = admin(run, hub);
            create(run, admin, hub, "hub velocity hub");
            create(run, admin, shop, "shop velocity shop");
            run.server.tick(1);

            // Three removals are tried: by id from the console, by looking from a player with no
            // id given, and a second removal of an id that is by then unknown.
            assertEquals(List.of("[VSigns] Removed sign hub."), run.console("vsign remove hub"));
            admin.lookAt(shop);
            assertEquals(PREFIX + "Removed sign shop.", run.say(admin, "vsign remove"));
            assertEquals(List.of("[VSigns] Sign hub not found."), run.console("vsign remove hub"));

            // The backing blocks are checked only after thirty ticks, so restoring them may happen
            // after the command returns.
            run.server.tick(30);
            assertEquals(Material.STONE, hub.getRelative(BlockFace.SOUTH).getType());
            assertEquals(Material.STONE, shop.getRelative(BlockFace.SOUTH).getType());
            ConfigurationSection signs = YamlConfiguration.loadConfiguration(run.file("signs.yml"))
                    .getConfigurationSection("signs");
            // After the last removal the signs section may be missing or empty; either passes.
            assertTrue(signs == null || signs.getKeys(false).isEmpty(), String.valueOf(signs));
        }
    }

    @Test
    void signAndBackingBlockAreProtected() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block sign = run.wallSign(0, 5);
            Block backing = sign.getRelative(BlockFace.SOUTH);
            // A stone block unrelated to the sign, used as the case that stays unprotected.
            Block loose = run.world.getBlockAt(6, 64, 6);
            loose.setType(Material.STONE);
            create(run, admin(run, sign), sign, "hub velocity hub");
            run.server.tick(1);

            Player griefer = run.server.addPlayer("Griefer");
            int before = griefer.received().size();
            // Breaking the sign or its backing is refused with one message each. Breaking the
            // loose stone sends nothing and leaves air.
            run.server.breakBlock(griefer, sign);
            run.server.breakBlock(griefer, backing);
            run.server.breakBlock(griefer, loose);
            assertEquals(List.of(PREFIX + "This block belongs to a server sign.",
                    PREFIX + "This block belongs to a server sign."), PluginRun.since(griefer, before));
            assertEquals(List.of(Material.OAK_WALL_SIGN, Material.GRAY_CONCRETE, Material.AIR),
                    List.of(sign.getType(), backing.getType(), loose.getType()));

            // Burning, entity changes and pistons that touch either protected block are cancelled.
            // The last piston event moves only the loose block and passes.
            assertTrue(cancelled(new BlockBurnEvent(sign)));
            assertTrue(cancelled(new EntityChangeBlockEvent(backing)));
            assertTrue(cancelled(new BlockPistonExtendEvent(loose, List.of(backing), BlockFace.UP)));
            // A block pushed into the sign's cell.
            assertTrue(cancelled(new BlockPistonExtendEvent(loose, List.of(sign.getRelative(BlockFace.NORTH)),
                    BlockFace.SOUTH)));
            // A retract event lists the blocks it moves, so listing the sign alone is enough to be
            // refused.
            assertTrue(cancelled(new BlockPistonRetractEvent(loose, List.of(sign), BlockFace.WEST)));
            assertFalse(cancelled(new BlockPistonExtendEvent(loose, List.of(loose), BlockFace.UP)));

            // The blast lists are mutable copies because the listener removes protected blocks
            // from them. Whatever the order, only the loose block is left to blow up.
            List<Block> blown = new ArrayList<>(List.of(sign, backing, loose));
            Bukkit.getPluginManager().callEvent(new BlockExplodeEvent(loose, blown));
            assertEquals(List.of(loose), blown);
            blown = new ArrayList<>(List.of(sign, loose, backing));
            Bukkit.getPluginManager().callEvent(new EntityExplodeEvent(loose.getLocation(), blown));
            assertEquals(List.of(loose), blown);
        }
    }

    /** An op standing in front of the sign. */
    private static Player admin(PluginRun run, Block sign) {
        Player admin = run.playerAt("Admin", sign);
        admin.setOp(true);
        return admin;
    }

    /** Looks at the block and runs /vsign create with the arguments; returns the last line received. */
    private static String create(PluginRun run, Player player, Block block, String arguments) {
        player.lookAt(block);
        return run.say(player, "vsign create " + arguments);
    }

    /** Colour, glow, wax and the backing block's material. */
    private static List<Object> look(Block block) {
        // The cast assumes the block still holds a sign; otherwise it throws ClassCastException.
        Sign sign = (Sign) block.getState();
        return List.of(sign.getSide(Side.FRONT).getColor(), sign.getSide(Side.FRONT).isGlowingText(),
                sign.isWaxed(), block.getRelative(BlockFace.SOUTH).getType());
    }

    /**
     * The bound needs an event that is an Event, so it can be called, and Cancellable, so the
     * result can be read afterwards.
     */
    private static <E extends Event & Cancellable> boolean cancelled(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
