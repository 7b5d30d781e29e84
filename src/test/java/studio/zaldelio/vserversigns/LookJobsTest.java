/*
 * Checks what players looking at a sign see, and the locked view for players without access.
 * PluginRun records everything a player receives as text lines, and looks and signs keep only the
 * title, particle or sign lines from a start index onward. So each assertion sees one stretch of
 * ticks. The first test uses a live backend and a closed port to get an online and an offline
 * sign; the other two deny vserversigns.use and follow when the locked lines are sent, resent and
 * replaced by the normal ones.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Jobs 25 and 26: what a player looking at a sign sees, and the per-player locked sign view. */
class LookJobsTest {
    /**
     * The exact locked sign line a player without access receives for the hub sign; the tests
     * compare against it.
     */
    private static final String LOCKED = "sign 0 64 -1: ACCESS DENIED | hub | Restricted server | Contact staff"
            + " | BLACK | glow=false";

    @TempDir
    File folder;

    @Test
    void lookingShowsTitleMotdAndParticlesOnTheirIntervalsAndClicksPlaySounds() throws Exception {
        // The ServerSocket only takes a free port and is closed after the down sign is made, so
        // that sign points at a port where nothing listens.
        try (PluginRun run = PluginRun.load(folder); StatusServer backend = new StatusServer(0, 3, 20, "Hello   big world");
             ServerSocket closed = new ServerSocket(0)) {
            // With motd-max-length 10, "Hello   big world" collapses to "Hello big world" and is
            // cut to "Hello b" plus "...", ten characters, as the title shows.
            run.write("config.yml", "look-display:\n  motd-max-length: 10\n");
            run.write("profiles.yml", "profiles:\n  default:\n    effects:\n      look-particle: flame\n"
                    + "      look-particle-interval-ticks: 24\n");
            run.server.enablePlugins();
            Block hub = run.create("hub", 0, "direct 127.0.0.1:" + backend.port());
            Block down = run.create("down", 3, "direct 127.0.0.1:" + closed.getLocalPort());
            closed.close();
            // Waits until both signs show their resolved state, so the looks below start from
            // ONLINE and OFFLINE.
            run.tickUntil(() -> PluginRun.lines(hub).startsWith("[ONLINE]") && PluginRun.lines(down).startsWith("[OFFLINE]"));

            Player alex = run.playerAt("Alex", hub);
            Player blake = run.playerAt("Blake", down);
            // Blake aims at the backing block behind the sign rather than the sign itself and
            // still gets the sign's display.
            blake.lookAt(run.world.getBlockAt(3, 64, 0)); // the backing block
            Player far = run.playerAt("Far", hub);
            // Moved 12 blocks back, beyond the range.
            far.teleportAsync(new Location(run.world, 0.5, 64, -12));
            Player sneaking = run.playerAt("Sneaking", hub);
            sneaking.setSneaking(true);
            // This sign was never registered with create, so looking at it shows nothing.
            Player other = run.playerAt("Other", run.wallSign(6, 0)); // not registered
            // 48 ticks are two particle intervals of 24, giving two particles and four titles
            // each.
            run.server.tick(48);
            String title = "title: hub | ONLINE | Hello b...";
            String particle = "particle: FLAME x2";
            assertEquals(List.of(particle, title, title, particle, title, title), looks(alex, 0));
            String offline = "title: down | OFFLINE";
            assertEquals(List.of(particle, offline, offline, particle, offline, offline), looks(blake, 0));
            for (Player nothing : List.of(far, sneaking, other)) {
                assertEquals(List.of(), looks(nothing, 0), nothing.getName());
            }
            // lookAt(null) clears the target, and a whole particle interval then passes with
            // nothing shown.
            alex.lookAt(null);
            int before = alex.received().size();
            run.server.tick(24);
            assertEquals(List.of(), looks(alex, before));

            // Every click plays the pling first; the second sound is the teleport for the online
            // sign and the bass for the offline one.
            assertEquals(List.of("sound: minecraft:block.note_block.pling 0.7 1.0",
                    "sound: minecraft:entity.enderman.teleport 0.7 1.0"), clickSounds(run, alex, hub));
            assertEquals(List.of("sound: minecraft:block.note_block.pling 0.7 1.0",
                    "sound: minecraft:block.note_block.bass 0.7 1.0"), clickSounds(run, blake, down));
        }
    }

    @Test
    void withoutAccessTheLockedLinesAreSentWhileViewedAndTheNormalOnesAfter() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block hub = run.create("hub", 0, "velocity hub");
            // Two ticks let the sign draw its normal lines before they are captured.
            run.server.tick(2);
            String normal = "sign 0 64 -1: " + PluginRun.lines(hub) + " | BLACK | glow=false";
            Player guest = run.playerAt("Guest", hub);
            guest.setPermission("vserversigns.use", false);
            Player fan = run.playerAt("Fan", hub);
            run.server.tick(6);
            assertTrue(guest.received().contains("title: ACCESS RESTRICTED | hub | Permission required"));
            assertEquals(LOCKED, signs(guest, 0).getLast());
            assertEquals(List.of(), signs(fan, 0));
            int before = guest.received().size();
            run.server.tick(3);
            // Locked lines keep being resent while the sign is viewed: at least three arrive in
            // three ticks.
            assertTrue(signs(guest, before).size() >= 3);

            guest.lookAt(null);
            before = guest.received().size();
            // Within the grace period the normal lines are not yet restored.
            run.server.tick(8); // within release-grace-ticks
            assertFalse(signs(guest, before).contains(normal));
            // By 16 ticks after looking away the normal lines are back, and the next 8 ticks send
            // no sign lines at all.
            run.server.tick(8);
            assertEquals(normal, signs(guest, before).getLast());
            before = guest.received().size();
            run.server.tick(8);
            assertEquals(List.of(), signs(guest, before));

            // Disabling restores the normal lines and the rest of onDisable still runs.
            guest.lookAt(hub);
            run.server.tick(6);
            assertEquals(LOCKED, signs(guest, 0).getLast());
            // Stopping the server sends the normal lines back to the viewer and still unregisters
            // the channel without logging errors.
            run.server.stop();
            assertEquals(normal, signs(guest, 0).getLast());
            assertTrue(Bukkit.getMessenger().getOutgoingChannels(run.plugin).isEmpty());
            assertTrue(run.log.stream().noneMatch(line -> line.startsWith("Error")), run.log.toString());
        }
    }

    @Test
    void aDeniedClickLocksTheSignAtOnceAndARerenderSendsTheLockedLinesAgain() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            // Both intervals are set to 100 ticks, so during this test locked lines come only from
            // the click and from redraws, not from the periodic checks.
            run.write("config.yml", "look-display:\n  check-interval-ticks: 100\n  locked-enforce-interval-ticks: 100\n");
            run.server.enablePlugins();
            Block hub = run.create("hub", 0, "velocity hub");
            run.server.tick(5);
            Player guest = run.playerAt("Guest", hub);
            guest.setPermission("vserversigns.use", false);
            run.server.click(guest, hub);
            // since(guest, 1) skips the first received line; a denied click gives the bass sound,
            // the locked lines, the title and the chat refusal, in that order.
            assertEquals(List.of("sound: minecraft:block.note_block.bass 0.7 1.0", LOCKED,
                    "title: ACCESS RESTRICTED | hub | Permission required",
                    "chat: [VSigns] You do not have permission."), PluginRun.since(guest, 1));
            run.server.tick(2); // sent once more, a tick later
            int before = guest.received().size();
            run.server.tick(10);
            assertEquals(List.of(), signs(guest, before));
            // Maintenance redraws the sign, and the redraw must send the guest the locked lines
            // again, ahead of any other sign line.
            run.console("vsign maintenance hub on");
            run.server.tick(2);
            assertTrue(PluginRun.lines(hub).startsWith("[MAINTENANCE]"));
            assertEquals(LOCKED, signs(guest, before).getFirst());
        }
    }

    /**
     * Title and particle lines from before onward, in the order received.
     */
    private static List<String> looks(Player player, int before) {
        return PluginRun.since(player, before).stream()
                .filter(line -> line.startsWith("title: ") || line.startsWith("particle: ")).toList();
    }

    private static List<String> signs(Player player, int before) {
        return PluginRun.since(player, before).stream().filter(line -> line.startsWith("sign ")).toList();
    }

    /**
     * Clicks the sign and returns only the sounds that click produced.
     */
    private static List<String> clickSounds(PluginRun run, Player player, Block sign) {
        int before = player.received().size();
        run.server.click(player, sign);
        return PluginRun.since(player, before).stream().filter(line -> line.startsWith("sound: ")).toList();
    }
}
