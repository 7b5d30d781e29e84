/*
 * Drives the queue through the running plug-in. start writes an optional config.yml between
 * loading and enabling. sign has an op create a sign and refreshes until the block behind it shows
 * the expected state colour. join places a player at the sign and clicks it, and last finds the
 * newest received line of a kind. Each test puts players in front of a full StatusServer backend,
 * then checks order, sending, switching off, timeouts, capacity and unknown-status slots.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Job 24: the queue, and the ordering and slot rules it rests on. */
class QueueJobsTest {
    private static final String P = "chat: [VSigns] ";

    @TempDir
    File folder;

    @Test
    void playersQueueByPriorityThenJoinTimeAndLeave() throws Exception {
        // The backend is full at 2/2, so every click queues; holders of vserversigns.queue.vip get
        // priority 5.
        try (StatusServer backend = new StatusServer(0, 2, 2, "m");
                PluginRun run = start(folder, "queue:\n  priority-permissions:\n    vserversigns.queue.vip: 5\n")) {
            Block game = sign(run, 0, "game", "direct 127.0.0.1:" + backend.port(), Material.ORANGE_CONCRETE);
            Player a = join(run, game, "A", false);
            Player b = join(run, game, "B", false);
            Player c = join(run, game, "C", true);
            Player d = join(run, game, "D", false);
            assertEquals(P + "Queued for game, position 1.", last(a, "chat"));
            assertEquals(P + "Queued for game, position 2.", last(b, "chat"));
            // C holds the priority permission and goes ahead of A and B; D joins after and is
            // fourth of four.
            assertEquals(P + "Priority queue for game, position 1.", last(c, "chat"));
            assertEquals(P + "Queued for game, position 4.", last(d, "chat"));
            // A second click by a player already queued does not queue again.
            run.server.click(a, game);
            assertEquals(P + "You are already queued.", last(a, "chat"));

            // Action bars go out every 20 ticks, checked every 10.
            run.server.tick(32);
            // Positions once C went ahead: C 1, A 2, B 3, D 4, out of 4.
            assertEquals(List.of("actionbar: game queue: 2/4", "actionbar: game queue: 3/4",
                    "actionbar: game queue: 1/4", "actionbar: game queue: 4/4"),
                    List.of(last(a, "actionbar"), last(b, "actionbar"), last(c, "actionbar"), last(d, "actionbar")));

            // Quitting the server takes A out of the queue, so B moves up to 2 of 3.
            run.server.quit(a);
            assertEquals(P + "Queue for game: 2/3.", say(run, b, "vsign queue"));
            assertEquals(P + "You left the queue.", say(run, b, "leavequeue"));
            assertEquals(P + "You are not in a queue.", say(run, b, "leavequeue"));
            // The subcommand form also leaves; C, now alone, is 1 of 1.
            assertEquals(P + "You left the queue.", say(run, d, "vsign queue leave"));
            assertEquals(P + "Queue for game: 1/1.", say(run, c, "vsign queue status"));
            assertEquals(List.of("[VSigns] Only players can do that."), run.console("vsign queue"));
        }
    }

    @Test
    void queuedPlayersAreSentInOrderWhenTheTargetHasRoom() throws Exception {
        try (StatusServer backend = new StatusServer(0, 3, 3, "m"); PluginRun run = start(folder, null)) {
            String address = "127.0.0.1:" + backend.port();
            Block game = sign(run, 0, "game", "direct " + address, Material.ORANGE_CONCRETE);
            Player a = join(run, game, "A", false);
            Player b = join(run, game, "B", false);
            Player c = join(run, game, "C", false);
            run.server.tick(25);
            assertFalse(a.received().contains("transfer: " + address));

            // One of three online leaves two free slots, so A and B, first in line, are sent and C
            // stays. The refresh rechecks the status at once.
            backend.setOnline(1);
            run.console("vsign refresh");
            run.tickUntil(() -> b.received().contains("transfer: " + address));
            for (Player sent : List.of(a, b)) {
                assertTrue(sent.received().contains(P + "Your turn! Connecting to " + address + "."));
                assertEquals("transfer: " + address, last(sent, "transfer"));
            }
            assertFalse(c.received().contains("transfer: " + address));
            assertEquals(P + "Queue for game: 1/1.", say(run, c, "vsign queue"));
        }
    }

    @Test
    void switchingTheQueueOffEmptiesIt() throws Exception {
        try (StatusServer backend = new StatusServer(0, 1, 1, "m"); PluginRun run = start(folder, null)) {
            Block game = sign(run, 0, "game", "direct 127.0.0.1:" + backend.port(), Material.ORANGE_CONCRETE);
            Player a = join(run, game, "A", false);
            Player b = join(run, game, "B", false);
            // Switching the feature off in toggles.yml and reloading empties the queue and tells
            // each waiting player.
            run.write("toggles.yml", "features:\n  queue: false\n");
            run.console("vsign reload");
            run.server.tick(2);
            assertEquals(P + "The queue was disabled.", last(a, "chat"));
            assertEquals(P + "The queue was disabled.", last(b, "chat"));
            assertEquals(P + "You are not in a queue.", say(run, a, "vsign queue"));
            run.server.click(a, game);
            // With the queue off, a click on a full sign only reports it full.
            assertEquals(P + "game is full.", last(a, "chat"));
        }
    }

    @Test
    void aTimedOutPlayerGoesToTheFallbackOrIsTold() throws Exception {
        // The wait is clamped to at least 10 seconds, so this test takes that long.
        try (StatusServer backend = new StatusServer(0, 1, 1, "m"); StatusServer lobby = new StatusServer(0, 0, 5, "l");
                PluginRun run = start(folder, "queue:\n  maximum-wait-seconds: 1\n")) {
            // Both signs point at the full backend; only game gets a fallback, the lobby, which
            // has room at 0/5.
            String target = "direct 127.0.0.1:" + backend.port();
            Block game = sign(run, 0, "game", target, Material.ORANGE_CONCRETE);
            Block shop = sign(run, 3, "shop", target, Material.ORANGE_CONCRETE);
            String lobbyAddress = "127.0.0.1:" + lobby.port();
            run.console("vsign set game fallback direct:" + lobbyAddress);
            Player a = join(run, game, "A", false);
            Player b = join(run, shop, "B", false);
            long joined = System.currentTimeMillis();
            // Ticks through two seconds of real time, past the one second configured, before
            // checking B is still queued.
            for (long wait = 2000; System.currentTimeMillis() - joined < wait; Thread.sleep(5)) {
                run.server.tick(1);
            }
            assertEquals(P + "Queue for shop: 1/1.", say(run, b, "vsign queue"));
            // Ticks until B is told of the timeout, giving up 15 seconds after the join.
            for (long wait = 15000; System.currentTimeMillis() - joined < wait
                    && !b.received().contains(P + "Your queue wait timed out."); Thread.sleep(5)) {
                run.server.tick(1);
            }
            run.server.tick(1);
            assertTrue(System.currentTimeMillis() - joined >= 10000);
            assertEquals(P + "Your queue wait timed out.", last(b, "chat"));
            // A's sign has a fallback, so A is sent to the lobby instead of being told.
            assertEquals(P + "Connecting to " + lobbyAddress + "...", last(a, "chat"));
            assertEquals("transfer: " + lobbyAddress, last(a, "transfer"));
        }
    }

    @Test
    void capacityIsPerSignAndRoomPerTargetIsCountedOncePerTick() throws Exception {
        // queue-when-offline lets players queue for an offline target, and each sign holds at most
        // one queued player.
        try (StatusServer backend = new StatusServer(0, 2, 2, "m");
                PluginRun run = start(folder, "queue:\n  queue-when-offline: true\n  maximum-players-per-sign: 1\n")) {
            int refused;
            // Binding and closing a socket gives a local port with nothing listening, so the down
            // sign shows offline red.
            try (ServerSocket socket = new ServerSocket(0)) {
                refused = socket.getLocalPort();
            }
            String target = "direct 127.0.0.1:" + backend.port();
            Block one = sign(run, 0, "one", target, Material.ORANGE_CONCRETE);
            Block two = sign(run, 3, "two", target, Material.ORANGE_CONCRETE);
            Block down = sign(run, 6, "down", "direct 127.0.0.1:" + refused, Material.RED_CONCRETE);
            Player a = join(run, one, "A", false);
            Player b = join(run, one, "B", false);
            // one already holds A, so B is turned away.
            assertEquals(P + "The queue is full.", last(b, "chat"));
            run.server.click(b, two);
            // The cap is per sign, so two takes B even though it shares the target.
            assertEquals(P + "Queued for two, position 1.", last(b, "chat"));
            run.server.click(a, down);
            // A player waits in only one queue at a time.
            assertEquals(P + "You are already queued.", last(a, "chat"));
            // C can queue for the offline target because queue-when-offline is on.
            assertEquals(P + "Queued for down, position 1.", last(join(run, down, "C", false), "chat"));

            // One slot frees on the target shared by one and two.
            backend.setOnline(1);
            run.console("vsign refresh");
            run.tickUntil(() -> last(a, "transfer") != null || last(b, "transfer") != null);
            // Only one of A and B is sent, since both signs draw on the same single slot.
            assertTrue(last(a, "transfer") == null || last(b, "transfer") == null);
        }
    }

    @Test
    void anUncheckedTargetGivesOneSlotOnlyWhenUnknownConnectionsAreAllowed() throws Exception {
        try (StatusServer backend = new StatusServer(0, 1, 1, "m");
                PluginRun run = start(folder, "settings:\n  allow-connect-when-status-unknown: false\n")) {
            Block game = sign(run, 0, "game", "direct 127.0.0.1:" + backend.port(), Material.ORANGE_CONCRETE);
            Player a = join(run, game, "A", false);
            Player b = join(run, game, "B", false);
            // No proxy answers, so the velocity server is never checked.
            run.console("vsign set game target velocity lobby");
            run.server.tick(25);
            // The velocity target stays unchecked and unknown targets may not be joined, so after
            // 25 ticks A still waits, first of two.
            assertEquals(P + "Queue for game: 1/2.", say(run, a, "vsign queue"));

            run.write("config.yml", "settings:\n  allow-connect-when-status-unknown: true\n");
            run.console("vsign reload");
            String ready = P + "Your turn! Connecting to lobby.";
            // Allowing unknown targets grants one slot: A goes first while B waits, and B goes on
            // a later pass.
            run.tickUntil(() -> a.received().contains(ready));
            assertFalse(b.received().contains(ready));
            run.tickUntil(() -> b.received().contains(ready));
        }
    }

    /**
     * The config is written before enabling, so the plug-in starts with it.
     */
    private static PluginRun start(File folder, String config) throws Exception {
        PluginRun run = PluginRun.load(folder);
        if (config != null) {
            run.write("config.yml", config);
        }
        run.server.enablePlugins();
        return run;
    }

    /** A sign made by an op, refreshed until its backing block shows the expected state. */
    private static Block sign(PluginRun run, int x, String id, String target, Material state) throws Exception {
        // The backing stone is at z 5 and the sign at z 4, so the block checked to the sign's
        // south is the backing.
        Block sign = run.wallSign(x, 5);
        Player admin = run.playerAt("Admin" + x, sign);
        admin.setOp(true);
        run.server.dispatchCommand(admin, "vsign create " + id + " " + target);
        // The refresh checks the new target now instead of waiting for the next timed check.
        run.console("vsign refresh");
        run.tickUntil(() -> sign.getRelative(BlockFace.SOUTH).getType() == state);
        return sign;
    }

    /** A player who clicks the sign; join times are milliseconds, so each join gets its own. */
    private static Player join(PluginRun run, Block sign, String name, boolean vip) throws Exception {
        Player player = run.playerAt(name, sign);
        player.setPermission("vserversigns.queue.vip", vip);
        Thread.sleep(2);
        run.server.click(player, sign);
        return player;
    }

    private static String say(PluginRun run, Player player, String line) {
        run.server.dispatchCommand(player, line);
        return last(player, "chat");
    }

    private static String last(Player player, String kind) {
        // Scans newest first and returns null when no line of that kind arrived, which the
        // capacity test relies on.
        return player.received().reversed().stream().filter(line -> line.startsWith(kind + ":")).findFirst()
                .orElse(null);
    }
}
