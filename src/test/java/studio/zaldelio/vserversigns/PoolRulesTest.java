/*
 * Checks how PoolService picks, previews and totals pool targets read from pools.yml, and how
 * MinecraftServerPinger fails a ping. The first test pings every target once: local StatusServer
 * backends, a closed one, and a velocity target that nothing answers. It then waits until only
 * that velocity target is unchecked, so each assertion reads a fixed set of statuses through the
 * select, preview and summed helpers, which share the pools field. The second test answers raw
 * sockets with crafted bytes.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static studio.zaldelio.vserversigns.model.ServerState.OFFLINE;
import static studio.zaldelio.vserversigns.model.ServerState.ONLINE;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.network.Endpoint;
import studio.zaldelio.vserversigns.network.MinecraftServerPinger;
import studio.zaldelio.vserversigns.network.PoolService;
import studio.zaldelio.vserversigns.network.StatusService;

/** Rules under jobs 17 to 19: what a pool picks, previews and sums; how a ping fails. */
class PoolRulesTest {
    @TempDir
    File folder;
    PoolService pools;

    @Test
    void poolsPickPreviewAndSumByTargetStatuses() throws Exception {
        StatusService statuses = new StatusService(() -> PluginSettings.load(new YamlConfiguration(), Map.of()));
        // Each StatusServer's last three values are online, maximum and motd, as the sums below
        // bear out: full 10/10, half 5/10, the two fifths 2/10 and 4/20, open 3 with a maximum of
        // 0.
        try (PluginRun run = PluginRun.load(folder); var full = new StatusServer(0, 10, 10, "");
             var half = new StatusServer(0, 5, 10, "Half"); var fifth = new StatusServer(0, 2, 10, "");
             var alsoFifth = new StatusServer(0, 4, 20, ""); var open = new StatusServer(0, 3, 0, "");
             var gone = new StatusServer(0, 0, 0, "")) {
            // Closed before any ping, so its port refuses connections and the dead pool gets its
            // refused reason.
            gone.close();
            String refused = direct(gone), f = direct(full), h = direct(half), a = direct(fifth), b = direct(alsoFifth);
            String o = direct(open);
            // a and b tie; the later key goes first.
            String low = a.compareTo(b) < 0 ? a : b;
            // Arguments are 1 refused, 2 full, 3 half, 4 fifth, 5 alsoFifth, 6 open, 7 the higher
            // of the tied pair and 8 the lower. The lower is listed last, so least can pick it
            // only by the tie rule. turns skips refused and wraps: preview h, picks h and a,
            // preview o, picks o and h.
            run.write("pools.yml", """
                    pools:
                      first: {targets: [velocity:never, %1$s, %2$s, %3$s, %4$s]}
                      random: {strategy: random, targets: [%1$s, %2$s, %3$s, %4$s]}
                      turns: {strategy: Round-Robin, targets: [%3$s, %1$s, %4$s, %6$s]}
                      least: {strategy: least players, targets: [%3$s, %6$s, %7$s, %8$s]}
                      pending: {targets: [%1$s, velocity:never]}
                      dead: {targets: [%1$s]}
                    """.formatted(refused, f, h, a, b, o, low == a ? b : a, low));
            pools = new PoolService(run.plugin, statuses);
            statuses.refreshTargets(pools.allTargets());
            // allTargets lists velocity:never once and no proxy answers it, so exactly one target
            // left at updatedAt 0 means every direct ping has finished.
            run.tickUntil(() -> pools.allTargets().stream().filter(t -> statuses.status(t).updatedAt() == 0).count() == 1);

            // With unknown allowed, the unchecked velocity:never listed first is taken. Without
            // it, refused (offline) and full (10/10) are also passed over, leaving half.
            assertEquals("velocity:never", select("first", true));
            assertEquals(h, select("first", false));
            // Sixty draws only ever give half and fifth, because refused is offline and full has
            // no room.
            assertEquals(Set.of(h, a), Stream.generate(() -> select("random", false)).limit(60).collect(Collectors.toSet()));
            // The preview reads the cursor without moving it and skips only offline targets.
            assertEquals(List.of(h, h, a, o, o, h), List.of(preview("turns"), select("turns", false),
                    select("turns", false), preview("turns"), select("turns", false), select("turns", false)));
            assertEquals(low, select("least", false));
            // The dead pool's only target is offline, so there is no pick even with unknown
            // allowed, yet the preview still names it.
            assertEquals(List.of("none", refused), List.of(select("dead", true), preview("dead")));

            // random sums its reachable targets: online 10+5+2 = 17 and maximum 10+10+10 = 30,
            // with half's motd; refused adds nothing.
            assertEquals(List.of(ONLINE, 17, 30, "Half", ""), summed("random"));
            // turns adds 5+2+3 = 10 online; with open's maximum of 0 among them, the summed
            // maximum is -1.
            assertEquals(List.of(ONLINE, 10, -1, "Half", ""), summed("turns"));
            assertEquals(ServerStatus.unknown(), pools.aggregate(pools.pool("pending").orElseThrow()));
            assertEquals(List.of(OFFLINE, -1, -1, "", "refused"), summed("dead"));
        }
        statuses.close();
    }

    @Test
    void aPingThatGetsNoStatusEndsOfflineWithTheReason() throws Exception {
        // Silence (the backlog accepts), a packet of another id, a status without players, a connection closed.
        for (byte[] reply : Arrays.asList(null, new byte[] {1, 5}, new byte[] {4, 0, 2, '{', '}'}, new byte[0])) {
            try (ServerSocket server = new ServerSocket(0)) {
                if (reply != null) {
                    Thread.ofVirtual().start(() -> {
                        try (Socket client = server.accept()) {
                            client.getOutputStream().write(reply);
                            // Ends the reply so the pinger sees end of stream, then drains its
                            // bytes so the socket stays open until the pinger closes.
                            client.shutdownOutput();
                            client.getInputStream().readAllBytes();
                        } catch (IOException ignored) {
                            // Told by the status below.
                        }
                    });
                }
                // Only the silent case can end by timing out, so it gets a short wait; the replies
                // get 5000 so they are read first.
                ServerStatus status = new MinecraftServerPinger().ping(new Endpoint("127.0.0.1", server.getLocalPort()),
                        reply == null ? 250 : 5000);
                assertEquals(List.of(OFFLINE, reply == null ? "timeout" : "invalid response"),
                        List.of(status.state(), status.failureReason()));
            }
        }
    }

    private static String direct(StatusServer server) {
        return "direct:127.0.0.1:" + server.port();
    }

    private String select(String pool, boolean allowUnknown) {
        return pools.select(pools.pool(pool).orElseThrow(), allowUnknown).map(ServerTarget::serialized).orElse("none");
    }

    private String preview(String pool) {
        return pools.preview(pools.pool(pool).orElseThrow()).map(ServerTarget::serialized).orElse("none");
    }

    private List<Object> summed(String pool) {
        ServerStatus status = pools.aggregate(pools.pool(pool).orElseThrow());
        return List.of(status.state(), status.online(), status.maximum(), status.motd(), status.failureReason());
    }
}
