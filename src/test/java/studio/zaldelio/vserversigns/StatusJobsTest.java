/*
 * Checks how the plugin learns and shows server status. Direct targets are pinged at a
 * StatusServer, velocity targets are asked for through a player carrying BungeeCord plugin
 * messages, and pools add up several targets and choose where clicks send a player. Every test
 * calls start, which writes config.yml, a shared layouts.yml and pools.yml before enabling, then
 * has an op create one sign. stop closes the run after each test, so start must run first or run
 * stays null. Refreshes are sent with the vsign refresh command and waited on with tickUntil,
 * because pings take real time.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Jobs 17 to 19: direct pings, the proxy's replies through a carrier, server pools. */
class StatusJobsTest {
    private static final String PREFIX = "chat: [VSigns] ";
    // The periodic refresh runs on the first tick only.
    private static final String CONFIG = "performance:\n  status-refresh-ticks: 100000\n";

    @TempDir
    File folder;
    /**
     * Set by start and closed by stop after each test.
     */
    PluginRun run;
    Player admin;

    @Test
    void refreshPingsDirectTargetsAndRedrawsTheirSigns() throws Exception {
        try (StatusServer backend = new StatusServer(0, 3, 20, "Hello")) {
            Block game = start(CONFIG, "game direct 127.0.0.1:" + backend.port(), "pools: {}");
            // The ping time varies, so only the last line is matched by pattern.
            run.tickUntil(() -> PluginRun.lines(game).matches("online \\| 3/20 \\| Hello \\| \\d+ms"));

            backend.setOnline(7);
            backend.setMotd("Bye");
            assertEquals(List.of("[VSigns] Refreshing statuses."), run.console("vsign refresh"));
            refreshUntil(game, "online | 7/20 | Bye");

            backend.close();
            refreshUntil(game, "offline | ?/? | refused | ");
            // A fresh player without op may not refresh.
            assertEquals(PREFIX + "You do not have permission.", run.say(run.server.addPlayer("Guest"), "vsign refresh"));
        }
    }

    @Test
    void velocitySignsAskTheProxyThroughACarrierAndUseItsReplies() throws Exception {
        try (StatusServer lobby = new StatusServer(0, 3, 20, "Lobby")) {
            Block hub = start(CONFIG + "velocity-servers: {lobby: {max-players: 50}}\n", "hub velocity lobby", "pools: {}");
            // The op is the only player, so both requests for lobby go out through it as the
            // carrier.
            run.server.tick(3);
            assertArrayEquals(new Object[] {bytes("ServerIP", "lobby"), bytes("PlayerCount", "lobby")},
                    admin.pluginMessages().toArray());

            reply("PlayerCount"); // cut short: ignored
            // Merged into the unknown status.
            reply("PlayerCount", "Lobby", 5);
            // max-players 50 from velocity-servers stands in for the unknown maximum. The count 5
            // still matches although the reply names Lobby for lobby.
            run.tickUntil(() -> PluginRun.lines(hub).equals("unknown | 5/50 | checking | "));

            // Writing the port as a short keeps its two low bytes. A port above 32767 turns
            // negative here, but the bytes sent are unchanged: 40000 is written as 0x9C40.
            reply("ServerIP", "lobby", "127.0.0.1", (short) lobby.port());
            // With the reply's address the lobby is pinged and shows 3 online, but the configured
            // maximum 50 wins over the server's 20.
            run.tickUntil(() -> PluginRun.lines(hub).startsWith("online | 3/50 | Lobby"));
        }
    }

    @Test
    void aConfiguredPingAddressWinsOverTheProxysReply() throws Exception {
        try (StatusServer found = new StatusServer(0, 3, 20, "Found")) {
            StatusServer configured = new StatusServer(0, 0, 1, "");
            // Its port was bound and then freed, so pings to it are refused.
            configured.close(); // refuses
            Block hub = start(CONFIG + "velocity-servers: {lobby: {ping-address: '127.0.0.1:" + configured.port() + "'}}\n",
                    "hub velocity lobby", "pools: {}");
            run.tickUntil(() -> PluginRun.lines(hub).startsWith("offline | ?/? | refused"));
            reply("ServerIP", "lobby", "127.0.0.1", (short) found.port());
            // Forty ticks with short sleeps give a ping to the reported server time to land. The
            // sign staying refused shows the reply was not used.
            for (int i = 0; i < 40; i++) {
                run.server.tick(1);
                Thread.sleep(5);
            }
            assertEquals("offline | ?/? | refused | ", PluginRun.lines(hub));
        }
    }

    @Test
    void theLastUpdateAgeIsRewrittenOnIntegrityChecks() throws Exception {
        try (StatusServer backend = new StatusServer(0, 3, 20, "Hello")) {
            // The integrity-check line is indented so it falls under CONFIG's performance key.
            Block game = start(CONFIG + "  integrity-check-ticks: 20\n", "game direct 127.0.0.1:" + backend.port(), "pools: {}");
            // A one-line ONLINE layout with <last-update> replaces the one start wrote, and the
            // reload picks it up.
            run.write("layouts.yml", "layouts:\n  ONLINE: {frames: [[\"<last-update>\"]]}\n");
            run.console("vsign reload");
            run.tickUntil(() -> PluginRun.lines(game).startsWith("0s ago"));
            // After a full second the age text must have been rewritten. Periodic refresh is off,
            // so this rewrite happens on the 20-tick integrity checks.
            Thread.sleep(1000);
            run.tickUntil(() -> PluginRun.lines(game).matches("[1-9]s ago.*"));
        }
    }

    @Test
    void aPooledSignShowsTheSumAndConnectsWhereTheStrategySends() throws Exception {
        try (StatusServer one = new StatusServer(0, 2, 10, ""); StatusServer two = new StatusServer(0, 5, 20, "Two");
             StatusServer limbo = new StatusServer(0, 0, 100, "Limbo")) {
            // Pool names are matched regardless of case (LOBBIES), and the nowhere entry names no
            // known target. A zero cooldown lets each of several clicks in a row connect.
            Block hub = start(CONFIG + "settings: {connect-cooldown-millis: 0}\n", "hub velocity hub",
                    ("pools: {Lobbies: {strategy: round-robin, targets: [direct:127.0.0.1:%d, direct:127.0.0.1:%d, nowhere],"
                    + " fallback: direct:127.0.0.1:%d}}").formatted(one.port(), two.port(), limbo.port()));
            assertEquals(PREFIX + "Pool nowhere not found.", run.say(admin, "vsign set hub pool nowhere"));
            assertEquals(PREFIX + "Updated pool of hub.", run.say(admin, "vsign set hub pool LOBBIES"));
            // The sign sums the pool: 2 plus 5 online and 10 plus 20 max.
            run.tickUntil(() -> PluginRun.lines(hub).startsWith("online | 7/30 | Two"));

            String first = "transfer: 127.0.0.1:" + one.port();
            // Round-robin goes to one, then two, then back to one.
            assertEquals(List.of(first, "transfer: 127.0.0.1:" + two.port(), first), clicks(hub, 3));
            one.close();
            two.close();
            refreshUntil(hub, "offline");
            // With both pool targets offline, a click goes to the fallback, with a chat notice
            // first.
            assertEquals(List.of(PREFIX + "Server offline, sending you to 127.0.0.1:" + limbo.port() + ".",
                    "transfer: 127.0.0.1:" + limbo.port()), clicks(hub, 1));
        }
    }

    @AfterEach
    void stop() {
        run.close();
    }

    /** Enabled with these files; an op made the sign with these arguments. */
    private Block start(String config, String sign, String pools) throws Exception {
        run = PluginRun.load(folder);
        run.write("config.yml", config);
        run.write("layouts.yml", """
                layouts:
                  ONLINE: {frames: [["<status>", "<online>/<max>", "<motd>", "<ping>ms"]]}
                  OFFLINE: &other {frames: [["<status>", "<online>/<max>", "<status-reason>"]]}
                  UNKNOWN: *other
                """);
        run.write("pools.yml", pools);
        run.server.enablePlugins();
        Block block = run.wallSign(0, 5);
        admin = run.playerAt("Admin", block);
        admin.setOp(true);
        run.say(admin, "vsign create " + sign);
        return block;
    }

    private void reply(Object... parts) throws IOException {
        // The admin is passed as the player the message arrived through.
        Bukkit.getMessenger().dispatchIncomingMessage(admin, "BungeeCord", bytes(parts));
    }

    /** A BungeeCord channel message: strings as UTF, shorts and ints as they are. */
    private static byte[] bytes(Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        for (Object part : parts) {
            // A null part throws NullPointerException, and any type other than String, Short or
            // Integer fails the cast.
            switch (part) {
                case String text -> output.writeUTF(text);
                case Short value -> output.writeShort(value);
                default -> output.writeInt((Integer) part);
            }
        }
        return bytes.toByteArray();
    }

    private List<String> clicks(Block sign, int times) {
        int before = admin.received().size();
        for (int i = 0; i < times; i++) {
            run.server.click(admin, sign);
        }
        return PluginRun.since(admin, before).stream()
                .filter(line -> line.startsWith("transfer") || line.startsWith(PREFIX + "Server")).toList();
    }

    /** Refreshes each tick: a refresh is dropped while the target's last ping is under way. */
    private void refreshUntil(Block sign, String start) throws InterruptedException {
        // The console call comes first in the &&, so a refresh is sent on every check. Its reply
        // is never empty, so the result depends only on the sign text.
        run.tickUntil(() -> !run.console("vsign refresh").isEmpty() && PluginRun.lines(sign).startsWith(start));
    }
}
