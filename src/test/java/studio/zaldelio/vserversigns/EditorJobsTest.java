/*
 * Drives the plug-in's editor menu end to end on PluginRun's simulated server. Signs are made with
 * /vsign create, the menu is opened by command, and slots are clicked while the test reads back
 * the lines the player received. The say and click helpers note how many lines the player had
 * before an action, then pick "open:" lines from what arrived after it, so each assertion sees
 * only the screens that one action opened. Saved state is checked by reloading signs.yml and
 * toggles.yml from disk, and the server is ticked wherever the plug-in's effects show on a later
 * tick.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Job 27: the editor menu, its list pages, sign detail screen and feature toggles. */
class EditorJobsTest {
    /**
     * Prefix of every chat line from the plug-in as the player's received list records it; last
     * and the chat assertions match against it.
     */
    private static final String P = "chat: [VSigns] ";
    /**
     * Open line for a list page, before its number is appended; "1" and "2" are the only pages
     * these tests reach.
     */
    private static final String PAGE = "open: VServerSigns Editor Page ";

    /**
     * JUnit gives each test a fresh directory, which PluginRun uses as the server folder, so files
     * written by one test never reach another.
     */
    @TempDir
    File folder;

    /**
     * Builds 46 signs so the list spills onto a second page and walks the paging buttons. It then
     * edits s00 from its detail screen and reads signs.yml after each button click.
     */
    @Test
    void theListPagesOpenADetailScreenWhoseButtonsEditTheSign() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            // Written before enablePlugins so that loading picks up two profiles and one pool; the
            // cycling buttons below step through exactly these.
            run.write("profiles.yml", "profiles:\n  default:\n    display-name: \"<id>\"\n  vip:\n    display-name: V\n");
            run.write("pools.yml", "pools:\n  games:\n    targets: [velocity:lobby]\n");
            run.server.enablePlugins();
            Player admin = run.server.addPlayer("Admin");
            admin.setOp(true);
            List<Block> signs = new ArrayList<>();
            // With 46 signs, page 2 holds only s45: slot 0 opens it and slot 1 opens nothing. So
            // page 1 holds the other 45 entries.
            for (int i = 0; i < 46; i++) {
                // %02d zero-pads the index, so the names run s00 to s45; create puts sign i at x =
                // i.
                signs.add(create(run, admin, i, String.format("s%02d velocity lobby", i)));
            }
            assertEquals(PAGE + "1", say(run, admin, "vsign editor"));
            assertEquals(PAGE + "1", click(run, admin, 45)); // no previous page: stays on page 1
            assertEquals(PAGE + "2", click(run, admin, 53));
            assertEquals(PAGE + "2", click(run, admin, 53)); // no next page
            assertEquals(null, click(run, admin, 1)); // page 2 holds one sign
            assertEquals("open: Edit s45", click(run, admin, 0));
            assertEquals(PAGE + "1", click(run, admin, 18));
            assertEquals("open: Edit s00", click(run, admin, 0));

            // Maintenance, then the profile and the pool each cycled round.
            List<String> stored = new ArrayList<>();
            // Slot 10 toggles maintenance once, then slots 11 and 12 are each clicked twice. The
            // expected list shows the profile going default, vip, default and the pool going null,
            // games, null, so each cycle wraps after the last loaded entry, and null stands for no
            // pool.
            for (int slot : new int[] {10, 11, 11, 12, 12}) {
                assertEquals("open: Edit s00", click(run, admin, slot));
                // Reloaded straight after each click with no tick in between, so the stored list
                // proves every click is written to disk at once.
                YamlConfiguration saved = YamlConfiguration.loadConfiguration(run.file("signs.yml"));
                stored.add(saved.getBoolean("signs.s00.maintenance") + " " + saved.getString("signs.s00.profile")
                        + " " + saved.getString("signs.s00.pool"));
            }
            assertEquals(List.of("true default null", "true vip null", "true default null", "true default games",
                    "true default null"), stored);
            // One tick lets the sign redraw in its maintenance state before its lines are read.
            run.server.tick(1);
            // lines joins the four sign lines with " | ", so the trailing " | " is an empty fourth
            // line.
            assertEquals("[MAINTENANCE] | s00 | Back soon | ", PluginRun.lines(signs.getFirst()));
            assertEquals(List.of("s00 -> lobby (VELOCITY, MAINTENANCE)"), run.console("vsign info s00"));

            run.server.tick(2); // the periodic refresh's requests go out; the next is 20 ticks away
            int asked = admin.pluginMessages().size();
            // Slot 22 on the detail screen asks for a refresh. The rising plugin-message count
            // shows the request goes out now, not at the next scheduled refresh 20 ticks later.
            assertEquals("open: Edit s00", click(run, admin, 22));
            run.server.tick(2);
            assertTrue(admin.pluginMessages().size() > asked); // the proxy is asked again

            assertEquals(null, click(run, admin, 13)); // the permission item only explains
            int before = admin.received().size();
            // clickSlot is called directly because this button closes the menu and teleports,
            // leaving no open line for click to return.
            run.server.clickSlot(admin, 14);
            // since returns only lines received after before, in order, so the close arrives
            // before the teleport.
            assertEquals(List.of("close", "teleport: world 0 65 4"), PluginRun.since(admin, before));
            // The editor argument opens one sign directly; "S07" opening s07 shows the name is
            // matched regardless of case.
            assertEquals("open: Edit s07", say(run, admin, "vsign editor S07"));
        }
    }

    /**
     * Queues a player at a direct sign, then turns the queue and backing blocks off from the
     * Feature Toggles screen. It checks chat, the world and toggles.yml, then turns the queue back
     * on.
     */
    @Test
    void featureTogglesAreSavedAndApplied() throws Exception {
        // Resources close in reverse order, so the plug-in run shuts down before the backend it
        // polls.
        try (StatusServer backend = new StatusServer(0, 1, 1, "m"); PluginRun run = PluginRun.start(folder)) {
            Player admin = run.server.addPlayer("Admin");
            admin.setOp(true);
            Block game = create(run, admin, 0, "game direct 127.0.0.1:" + backend.port());
            // The backing block sits south of the sign, and its material follows the sign's state
            // once a refresh has finished.
            Block backing = game.getRelative(BlockFace.SOUTH);
            run.console("vsign refresh");
            // tickUntil keeps ticking until the condition holds, because the backend's answer
            // comes over a socket rather than on a fixed tick.
            run.tickUntil(() -> backing.getType() == Material.ORANGE_CONCRETE);
            Player queued = run.playerAt("Queued", game);
            run.server.click(queued, game);
            assertEquals(P + "Queued for game, position 1.", last(queued));

            say(run, admin, "vsign editor");
            // Slot 47 of the list page opens the toggles screen. There, slot 10 flips the queue
            // and slot 16 flips backing blocks, and the screen stays open after each.
            assertEquals("open: Feature Toggles", click(run, admin, 47));
            assertEquals("open: Feature Toggles", click(run, admin, 10));
            assertEquals(P + "Feature queue disabled.", last(admin));
            // The queued player is told one tick later, and the queue is emptied, so /vsign queue
            // then finds nothing for them.
            run.server.tick(1);
            assertEquals(P + "The queue was disabled.", last(queued));
            assertEquals(P + "You are not in a queue.", run.say(queued, "vsign queue"));

            click(run, admin, 16);
            assertEquals(P + "Feature backing-blocks disabled.", last(admin));
            // Two ticks let the backing block be reset to stone.
            run.server.tick(2);
            assertEquals(Material.STONE, backing.getType());
            // The order is queue, look-display, backing-blocks; look-display was never clicked, so
            // it stays true.
            YamlConfiguration toggles = YamlConfiguration.loadConfiguration(run.file("toggles.yml"));
            assertEquals(List.of(false, true, false), List.of(toggles.get("features.queue"),
                    toggles.get("features.look-display"), toggles.get("features.backing-blocks")));

            click(run, admin, 10);
            assertEquals(P + "Feature queue enabled.", last(admin));
            // Turning the queue back on lets the same player queue again, at position 1, because
            // the earlier queue was cleared.
            run.server.click(queued, game);
            assertEquals(P + "Queued for game, position 1.", last(queued));
            // Slot 22 on the toggles screen goes back to page 1 of the list.
            assertEquals(PAGE + "1", click(run, admin, 22));
        }
    }

    /**
     * Checks who may open the editor, that clicks and drags touching the menu are cancelled, and
     * that a detail screen for a removed sign closes with an error.
     */
    @Test
    void clicksAreCancelledAndNeedTheEditPermission() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Player admin = run.server.addPlayer("Admin");
            admin.setOp(true);
            create(run, admin, 0, "a velocity lobby");
            assertEquals(P + "You do not have permission.", run.say(run.server.addPlayer("Guest"), "vsign editor"));
            // The console is not a player and cannot open a menu.
            assertEquals(List.of("[VSigns] Only players can do that."), run.console("vsign editor"));
            assertEquals(P + "Sign nosuch not found.", run.say(admin, "vsign editor nosuch"));

            say(run, admin, "vsign editor");
            // Slot 49 refreshes statuses and opens no screen.
            assertEquals(null, click(run, admin, 49));
            assertEquals(P + "Refreshing statuses.", last(admin));
            // Empty menu slots and the player's own inventory below are cancelled too.
            assertTrue(fire(new InventoryClickEvent(admin.getOpenInventory(), 30)));
            assertTrue(fire(new InventoryClickEvent(admin.getOpenInventory(), 60)));
            // A drag is cancelled when any dragged slot is in the menu; a drag wholly inside the
            // player's inventory (60 and 61) is left alone.
            assertTrue(fire(new InventoryDragEvent(admin.getOpenInventory(), Set.of(5, 60))));
            assertFalse(fire(new InventoryDragEvent(admin.getOpenInventory(), Set.of(60, 61))));

            // Without vserversigns.edit, a click on a sign entry is still cancelled but opens
            // nothing.
            admin.setPermission("vserversigns.edit", false);
            assertTrue(fire(new InventoryClickEvent(admin.getOpenInventory(), 0)));
            assertEquals(null, click(run, admin, 0));
            admin.setPermission("vserversigns.edit", true);

            assertEquals("open: Edit a", click(run, admin, 0));
            // The sign is removed while its detail screen is open, so the next button click closes
            // the screen and reports the sign missing instead of editing it.
            run.console("vsign remove a");
            int before = admin.received().size();
            run.server.clickSlot(admin, 10);
            assertEquals(List.of("close", P + "Sign a not found."), PluginRun.since(admin, before));
        }
    }

    /** A wall sign at x, 64, 4 made by the admin's /vsign create while standing in front of it. */
    private static Block create(PluginRun run, Player admin, int x, String args) {
        // The offset centres the admin on the block in x and puts them 2.5 blocks towards negative
        // z; lookAt then aims them at the sign, which /vsign create uses as its target.
        Block sign = run.wallSign(x, 5);
        admin.teleportAsync(sign.getLocation().clone().add(0.5, 0, -2.5));
        admin.lookAt(sign);
        run.server.dispatchCommand(admin, "vsign create " + args);
        return sign;
    }

    /**
     * Runs a command and returns the first open line it caused, or null when no menu opened.
     */
    private static String say(PluginRun run, Player player, String line) {
        int before = player.received().size();
        run.server.dispatchCommand(player, line);
        return PluginRun.since(player, before).stream().filter(l -> l.startsWith("open:")).findFirst().orElse(null);
    }

    /** Clicks a slot of the open menu; the menu the click opened, if any. */
    private static String click(PluginRun run, Player player, int slot) {
        int before = player.received().size();
        run.server.clickSlot(player, slot);
        // reduce keeps the last open line, the screen the player ends on if one click opens more
        // than one.
        return PluginRun.since(player, before).stream().filter(l -> l.startsWith("open:")).reduce((a, b) -> b)
                .orElse(null);
    }

    /**
     * Calls the event through the plugin manager so the plug-in's listeners handle it, then
     * reports whether they cancelled it. The cast holds for both inventory events used here.
     */
    private static boolean fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /**
     * reversed walks from the newest line, so this returns the most recent chat line, or null if
     * there is none.
     */
    private static String last(Player player) {
        return player.received().reversed().stream().filter(l -> l.startsWith("chat:")).findFirst().orElse(null);
    }
}
