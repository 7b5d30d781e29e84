/*
 * Unit-tests the parsing and state rules of the model and network classes without a server.
 * Endpoint and ServerTarget parsing are fed good and bad strings, ConnectionMode its aliases, and
 * ServerStatus is built directly to check how state is derived. StatusService is built from a
 * PluginSettings supplier to check statuses kept per mode and target and the change listener.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static studio.zaldelio.vserversigns.model.ConnectionMode.DIRECT;
import static studio.zaldelio.vserversigns.model.ConnectionMode.VELOCITY;
import static studio.zaldelio.vserversigns.model.ServerState.FULL;
import static studio.zaldelio.vserversigns.model.ServerState.OFFLINE;
import static studio.zaldelio.vserversigns.model.ServerState.ONLINE;
import static studio.zaldelio.vserversigns.model.ServerState.UNKNOWN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.ServerTarget;
import studio.zaldelio.vserversigns.network.Endpoint;
import studio.zaldelio.vserversigns.network.StatusService;

/** Rules under the jobs: endpoints, targets and modes as commands and files write them; status states. */
class ModelRulesTest {
    @Test
    void endpointTakesHostPortOrBracketedIpv6AndRejectsTheRest() {
        // Surrounding spaces are trimmed before parsing.
        assertEquals(Optional.of(new Endpoint("play.example.net", 25565)), Endpoint.parse(" play.example.net:25565 "));
        // Brackets are stripped for IPv6 hosts, and toString puts them back.
        assertEquals(Optional.of(new Endpoint("::1", 1)), Endpoint.parse("[::1]:1"));
        assertEquals(Optional.of(new Endpoint("host", 65535)), Endpoint.parse("host:65535"));
        assertEquals("[::1]:25565", new Endpoint("::1", 25565).toString());
        // Rejected cases include an empty host, a host with a space, a missing or non-numeric
        // port, and ports 0 and 65536 outside 1 to 65535.
        for (String bad : Arrays.asList(null, "", "host", "host:", ":25565", "host:0", "host:65536", "host:abc",
                "my host:25565", "[]:25565", "[::1]", "[::1]:", "[::1]25565")) {
            assertEquals(Optional.empty(), Endpoint.parse(bad), bad);
        }
    }

    @Test
    void modeAndTargetParseWithAliasesAndDirectTargetsMustBeAddresses() {
        for (String velocity : List.of("velocity", "PROXY", "Bungee", "bungeecord")) {
            assertEquals(VELOCITY, ConnectionMode.parse(velocity), velocity);
        }
        assertEquals(DIRECT, ConnectionMode.parse("Direct"));
        assertEquals(DIRECT, ConnectionMode.parse("ip"));
        assertNull(ConnectionMode.parse("tcp"));

        // The mode prefix accepts aliases in any case, and spaces around both parts are trimmed
        // while the server name keeps its case.
        assertEquals(Optional.of(new ServerTarget(VELOCITY, "Lobby")), ServerTarget.parse("Proxy: Lobby "));
        ServerTarget v6 = ServerTarget.parse("ip:[::1]:25565").orElseThrow();
        assertEquals(new ServerTarget(DIRECT, "[::1]:25565"), v6);
        assertEquals("direct:[::1]:25565", v6.serialized());
        // key ignores the name's case, so LOBBY and lobby give the same key.
        assertEquals(new ServerTarget(VELOCITY, "lobby").key(), ServerTarget.parse("velocity:LOBBY").orElseThrow().key());
        // A direct target must parse as an endpoint, so plain names and port 0 are rejected.
        for (String bad : Arrays.asList(null, " ", "lobby", ":lobby", "velocity:", "velocity:  ", "tcp:lobby",
                "direct:lobby", "direct:host:0")) {
            assertEquals(Optional.empty(), ServerTarget.parse(bad), bad);
        }
    }

    @Test
    void stateIsUnknownBeforeAnUpdateThenOfflineFullOrOnline() {
        // now serves as the update time; a time of 0L keeps the state UNKNOWN even when the online
        // flag is true.
        long now = System.currentTimeMillis();
        assertEquals(UNKNOWN, ServerStatus.unknown().state());
        assertEquals(UNKNOWN, new ServerStatus(true, 5, 20, "", 0L).state());
        assertEquals(OFFLINE, ServerStatus.offline().state());
        assertEquals(OFFLINE, ServerStatus.offline("timeout", 800).state());
        assertEquals(ONLINE, new ServerStatus(true, 19, 20, "", now).state());
        assertEquals(FULL, new ServerStatus(true, 20, 20, "", now).state());
        assertEquals(FULL, new ServerStatus(true, 21, 20, "", now).state());
        // A maximum of 0 is never full, whatever the count.
        assertEquals(ONLINE, new ServerStatus(true, 500, 0, "", now).state());

        ServerStatus online = new ServerStatus(true, 3, 20, "motd", now);
        // withPlayerCount with maximum 0 keeps the old 20, so 20 of 20 is FULL; a positive maximum
        // replaces it, and a negative count clamps to 0.
        assertEquals(FULL, online.withPlayerCount(20, 0).state());
        assertEquals(new ServerStatus(true, 20, 50, "motd", now), online.withPlayerCount(20, 50));
        assertEquals(0, online.withPlayerCount(-4, 0).online());
    }

    @Test
    void statusesAreKeptPerModeAndTargetAndOnlyChangesAreReported() {
        YamlConfiguration config = new YamlConfiguration();
        // Gives lobby a configured maximum of 10, which the counted status below takes on.
        config.set("velocity-servers.lobby.max-players", 10);
        PluginSettings settings = PluginSettings.load(config, Map.of());
        StatusService statuses = new StatusService(() -> settings);
        List<String> changes = new ArrayList<>();
        statuses.setChangeListener((mode, target) -> changes.add(mode + ":" + target));
        try {
            assertEquals(ServerStatus.unknown(), statuses.status(new ServerTarget(VELOCITY, "lobby")));
            // Lobby and lobby are the same target, so the second update with the same count
            // reports no change.
            statuses.updateVelocityCount("Lobby", 4);
            statuses.updateVelocityCount("lobby", 4);
            ServerStatus counted = statuses.status(new ServerTarget(VELOCITY, "LOBBY"));
            assertEquals(List.of(4, 10), List.of(counted.online(), counted.maximum()));
            // Statuses are kept per mode, so a direct lobby is still unknown.
            assertEquals(ServerStatus.unknown(), statuses.status(new ServerTarget(DIRECT, "lobby")));
            assertEquals(List.of("VELOCITY:lobby"), changes);
            // A new count is a change and is reported again.
            statuses.updateVelocityCount("lobby", 5);
            assertEquals(List.of("VELOCITY:lobby", "VELOCITY:lobby"), changes);
        } finally {
            // close runs in finally, so the service is shut down even when an assertion fails.
            statuses.close();
        }
    }
}
