/*
 * Drives the plugin through PluginRun and judges each sign click only by what the player receives:
 * chat lines, "transfer: " lines and Connect plugin messages. Each test writes its config, profile
 * or pool files before enabling or reloading, creates signs with run.create, and uses tickUntil to
 * wait for a ping result to be drawn before clicking. Cooldowns are tested with real 350 ms sleeps
 * against 300 ms settings, so slow machines only make the waits longer, never shorter. The helpers
 * at the end turn the received output into string lists that assertEquals can compare.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Jobs 20 to 23: clicking a sign connects the player, or denies, blocks, falls back or queues. */
class ClickJobsTest {
    /**
     * Every plugin chat line carries this prefix after the "chat: " marker, so expected lists
     * include it in full.
     */
    private static final String PREFIX = "chat: [VSigns] ";

    @TempDir
    File folder;

    @Test
    void clickConnectsThroughTheProxyOrByTransferOncePerCooldown() throws Exception {
        // Both resources close when the try ends, which stops the plugin run and the status server
        // together.
        try (PluginRun run = PluginRun.load(folder); StatusServer backend = new StatusServer(0, 3, 20, "Hi")) {
            // Written before enablePlugins so the 300 ms connect cooldown is read on the first
            // load.
            run.write("config.yml", "settings:\n  connect-cooldown-millis: 300\n");
            run.server.enablePlugins();
            String game = "127.0.0.1:" + backend.port();
            Block hub = run.create("hub", 0, "velocity hub");
            Block gameSign = run.create("game", 3, "direct " + game);
            Player alex = run.server.addPlayer("Alex");
            // The proxy never answered: UNKNOWN, allowed by default.
            assertEquals(List.of(PREFIX + "Connecting to hub..."), click(run, alex, hub));
            // A velocity sign connects through a Connect plugin message, so no "transfer: " line
            // appears in the click output.
            assertEquals(List.of("Connect hub"), connects(alex));
            // A second click inside the 300 ms cooldown is refused and sends no further Connect
            // message.
            assertEquals(List.of(PREFIX + "Please wait before clicking again."), click(run, alex, hub));

            Thread.sleep(350); // past the cooldown
            // The refresh asks for new pings; tickUntil keeps ticking until the direct sign shows
            // [ONLINE], since clicking before that would see an unknown state.
            run.console("vsign refresh");
            run.tickUntil(() -> PluginRun.lines(gameSign).startsWith("[ONLINE]"));
            // A direct target is reached by a transfer to its host and port, reported after the
            // chat line.
            assertEquals(List.of(PREFIX + "Connecting to " + game + "...", "transfer: " + game),
                    click(run, alex, gameSign));

            // Once unknown states are no longer allowed, the hub sign, whose proxy never answered,
            // refuses the click; a new player is used so Alex's cooldown plays no part.
            run.write("config.yml", "settings:\n  allow-connect-when-status-unknown: false\n");
            run.console("vsign reload");
            Player blake = run.server.addPlayer("Blake");
            assertEquals(List.of(PREFIX + "hub status is unknown."), click(run, blake, hub));
            assertEquals(List.of(), connects(blake));
        }
    }

    @Test
    void withoutAccessTheClickIsDeniedWithFeedbackOncePerCooldown() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            // The denial message may repeat only after 300 ms, which the 350 ms sleep below
            // passes.
            run.write("config.yml", "look-display:\n  locked-feedback-cooldown-millis: 300\n");
            // The vip profile carries a permission; the shop sign gets its own permission through
            // set instead.
            run.write("profiles.yml", "profiles:\n  vip:\n    permission: rank.vip\n");
            run.server.enablePlugins();
            Block hub = run.create("hub", 0, "velocity hub");
            Block shop = run.create("shop", 3, "velocity shop");
            Block vip = run.create("vip", 6, "velocity vip");
            run.console("vsign set shop permission rank.shop");
            run.console("vsign set vip profile VIP");

            Player guest = run.server.addPlayer("Guest");
            // Without vserversigns.use every click is denied before any sign or profile permission
            // is checked.
            guest.setPermission("vserversigns.use", false);
            assertEquals(List.of(PREFIX + "You do not have permission."), click(run, guest, hub));
            int before = guest.received().size();
            // Inside the feedback cooldown the denial sends nothing at all.
            run.server.click(guest, hub);
            assertEquals(List.of(), PluginRun.since(guest, before));
            Thread.sleep(350);
            assertEquals(List.of(PREFIX + "You do not have permission."), click(run, guest, hub));

            Player fan = run.server.addPlayer("Fan");
            assertEquals(List.of(PREFIX + "shop requires rank.shop."), click(run, fan, shop));
            // Another sign gives feedback at once; the profile's permission guards it.
            assertEquals(List.of(PREFIX + "vip requires rank.vip."), click(run, fan, vip));
            // Granting the permission lets the same sign connect at once; the earlier denial does
            // not hold back the connect.
            fan.setPermission("rank.shop", true);
            assertEquals(List.of(PREFIX + "Connecting to shop..."), click(run, fan, shop));
            assertEquals(List.of("Connect shop"), connects(fan));
            assertEquals(List.of(), connects(guest));
        }
    }

    @Test
    void maintenanceBlocksUnlessBypassedAndABypassWithNoTargetIsUnavailable() throws Exception {
        // start, unlike load, enables the plugin right away with the default files.
        try (PluginRun run = PluginRun.start(folder)) {
            Block hub = run.create("hub", 0, "velocity hub");
            // Nothing listens on this port, so the ping fails and the sign settles on [OFFLINE].
            Block down = run.create("down", 3, "direct 127.0.0.1:" + unusedPort());
            run.tickUntil(() -> PluginRun.lines(down).startsWith("[OFFLINE]"));
            run.console("vsign maintenance hub on");
            run.console("vsign maintenance down on");

            Player visitor = run.server.addPlayer("Visitor");
            assertEquals(List.of(PREFIX + "hub is in maintenance."), click(run, visitor, hub));
            Player staff = run.server.addPlayer("Staff");
            // With the bypass permission the player is told of maintenance and then connected
            // anyway.
            staff.setPermission("vserversigns.maintenance.bypass", true);
            assertEquals(List.of(PREFIX + "hub is in maintenance; bypassing.", PREFIX + "Connecting to hub..."),
                    click(run, staff, hub));
            assertEquals(List.of("Connect hub"), connects(staff));
            // The state checks see MAINTENANCE, then no target is available: the click still
            // starts the cooldown.
            Player admin = run.server.addPlayer("Admin");
            // As operator the admin passes the bypass check, as the bypass line below shows.
            admin.setOp(true);
            assertEquals(List.of(PREFIX + "down is in maintenance; bypassing.", PREFIX + "down is unavailable."),
                    click(run, admin, down));
            // The unavailable click above started the cooldown, so this click is bypassed and then
            // held back.
            assertEquals(List.of(PREFIX + "hub is in maintenance; bypassing.",
                    PREFIX + "Please wait before clicking again."), click(run, admin, hub));
            assertEquals(List.of(), connects(visitor));
        }
    }

    @Test
    void offlineUsesTheFallbackThenTheQueueElseAMessageAndFullQueues() throws Exception {
        try (PluginRun run = PluginRun.load(folder); StatusServer backend = new StatusServer(0, 1, 2, "Hi")) {
            // Offline signs queue players, and each sign's queue holds at most one.
            run.write("config.yml", "queue:\n  queue-when-offline: true\n  maximum-players-per-sign: 1\n");
            run.server.enablePlugins();
            String game = "127.0.0.1:" + backend.port();
            Block down = run.create("down", 0, "direct 127.0.0.1:" + unusedPort());
            Block gameSign = run.create("game", 3, "direct " + game);
            run.tickUntil(() -> PluginRun.lines(down).startsWith("[OFFLINE]") && PluginRun.lines(gameSign).startsWith("[ONLINE]"));

            // With a direct fallback set, an offline click is redirected and ends in a transfer to
            // the fallback.
            run.console("vsign set down fallback direct:" + game);
            assertEquals(List.of(PREFIX + "Server offline, sending you to " + game + ".",
                    PREFIX + "Connecting to " + game + "...", "transfer: " + game),
                    click(run, run.server.addPlayer("A"), down));

            run.console("vsign set down fallback none");
            Player b = run.server.addPlayer("B");
            // With no fallback the player joins the queue; a repeat click only reports the
            // existing place.
            assertEquals(List.of(PREFIX + "Queued for down, position 1."), click(run, b, down));
            assertEquals(List.of(PREFIX + "You are already queued."), click(run, b, down));
            // A second player hits the one-player cap.
            assertEquals(List.of(PREFIX + "The queue is full."), click(run, run.server.addPlayer("C"), down));

            // Raising the online count to 2 turns the game sign [FULL]; its queue is separate from
            // down's, so D is first in it.
            backend.setOnline(2);
            run.tickUntil(() -> PluginRun.lines(gameSign).startsWith("[FULL]"));
            assertEquals(List.of(PREFIX + "Queued for game, position 1."),
                    click(run, run.server.addPlayer("D"), gameSign));

            // With queueing switched off, offline and full signs just report their state.
            run.write("config.yml", "queue:\n  enabled: false\n");
            run.console("vsign reload");
            Player e = run.server.addPlayer("E");
            assertEquals(List.of(PREFIX + "down is offline."), click(run, e, down));
            assertEquals(List.of(PREFIX + "game is full."), click(run, e, gameSign));
        }
    }

    @Test
    void sneakingWithInfoShowsDetailsAndLockedChatCanBeOff() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            // Turns off the chat line for denied clicks, which the plain click below relies on.
            run.write("config.yml", "look-display:\n  locked-chat-message-enabled: false\n");
            run.server.enablePlugins();
            Block hub = run.create("hub", 0, "velocity hub");
            Player staff = run.server.addPlayer("Staff");
            staff.setOp(true);
            // Op but without vserversigns.use, so info still works while connecting is denied.
            staff.setPermission("vserversigns.use", false);
            staff.setSneaking(true);
            // Info needs no vserversigns.use and never connects.
            assertEquals(List.of("chat: hub | target: hub | profile: default | pool: none | state: unknown"
                    + " | players: ?/? | ping: ?ms"), click(run, staff, hub));
            staff.setSneaking(false);
            // Denied without a chat line.
            assertEquals(List.of(), click(run, staff, hub));
            assertEquals(List.of(), connects(staff));
        }
    }

    /** Clicks the sign; returns the chat lines and transfers the player received for it. */
    private static List<String> click(PluginRun run, Player player, Block sign) {
        // Counting the received lines first lets since() return only this click's output, of which
        // only chat and transfer lines are kept.
        int before = player.received().size();
        run.server.click(player, sign);
        return PluginRun.since(player, before).stream()
                .filter(line -> line.startsWith("chat: ") || line.startsWith("transfer: ")).toList();
    }

    /** The Connect plugin messages the player sent, as "Connect server". */
    private static List<String> connects(Player player) {
        // Each message body is read as two writeUTF strings joined by a space, and only those
        // beginning "Connect " are kept.
        return player.pluginMessages().stream().map(bytes -> {
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
                return input.readUTF() + " " + input.readUTF();
            } catch (IOException exception) {
                // Stream lambdas cannot throw checked exceptions, so the read failure is wrapped.
                throw new UncheckedIOException(exception);
            }
        }).filter(message -> message.startsWith("Connect ")).toList();
    }

    /**
     * Port 0 lets the system pick a free port; closing the socket leaves nothing listening on it
     * for the offline signs.
     */
    private static int unusedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
