/*
 * Checks two rendering rules with the plug-in loaded but not enabled. LayoutService turns each
 * state's layouts.yml section into an AnimationLayout of interval, sign colour, glow and four-line
 * frames, taking a missing or invalid colour and glow from settings. SignPlaceholders.values maps
 * a SignRecord, its state and status, a profile and TelemetrySettings to placeholder values, from
 * names to load percent, bar and the age of the last update. config parses YAML text for both.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.DyeColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.zaldelio.vserversigns.config.AnimationLayout;
import studio.zaldelio.vserversigns.config.LayoutService;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.config.TelemetrySettings;
import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.ServerState;
import studio.zaldelio.vserversigns.model.ServerStatus;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.sign.SignPlaceholders;

/** The rules rendering rests on: layouts.yml parsing (LayoutService) and the frame values (SignPlaceholders). */
class RenderRulesTest {
    @TempDir
    File folder;

    @Test
    void framesAreFourLinesAndUnusableLayoutsFallBack() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            run.write("layouts.yml", """
                    layouts:
                      ONLINE:
                        interval-ticks: 0
                        sign-color: not-a-colour
                        frames:
                          - ["a"]
                          - ["1", "2", "3", "4", "5"]
                          - "not a frame"
                          - [7, true]
                      OFFLINE:
                        sign-color: red
                        glowing-text: false
                        frames: ["only text"]
                    """);
            LayoutService layouts = new LayoutService(run.plugin);
            // Settings make blue and glowing text the defaults.
            layouts.reload(config("settings: {default-sign-color: blue, default-glowing-text: true}"));
            // Frames padded or cut to four lines, the non-list frame skipped, an invalid colour and a
            // missing glow taken from settings; no usable frame or no section gives the state frame.

            assertEquals(new AnimationLayout(1, DyeColor.BLUE, true, List.of(List.of("a", "", "", ""),
                    List.of("1", "2", "3", "4"), List.of("7", "true", "", ""))),
                    layouts.layout(null, ServerState.ONLINE));
            // OFFLINE's frames list holds a string rather than a frame, so the built-in state
            // frame is used. Its own red colour and glowing-text false are kept, and the interval
            // is 20.
            assertEquals(new AnimationLayout(20, DyeColor.RED, false,
                    List.of(List.of("<gray>[OFFLINE]</gray>", "<server>", "", ""))),
                    layouts.layout("active", ServerState.OFFLINE));
            AnimationLayout full = new AnimationLayout(20, DyeColor.BLUE, true,
                    List.of(List.of("<gray>[FULL]</gray>", "<server>", "", "")));
            // An unknown template name and a state with no section get the built-in frame with the
            // settings' colour and glow.
            assertEquals(full, layouts.layout("no-such-template", ServerState.FULL));

            // An invalid default colour gives BLACK, and without default-glowing-text the glow is
            // false.
            layouts.reload(config("settings: {default-sign-color: plaid}"));
            assertEquals(new AnimationLayout(20, DyeColor.BLACK, false, full.frames()),
                    layouts.layout(null, ServerState.FULL));
        }
    }

    @Test
    void placeholdersShowValuesOrUnknownMarksAndALoadBar() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            run.write("profiles.yml", "profiles:\n  shop:\n    display-name: \"Shop <id>\"\n");
            ProfileService profiles = new ProfileService(run.plugin);
            TelemetrySettings bar = TelemetrySettings.load(config(""));
            SignRecord sign = new SignRecord("Hub", UUID.randomUUID(), "world", 0, 64, 0, ConnectionMode.VELOCITY,
                    "hub-1", "Lobby", false, "minecraft:stone", null, "shop", null, "Pool-A", null);
            // The id, group and pool come out lowercased, and name and server take the shop
            // display name. An unknown status gives ? for the numbers, - for the motd, an empty
            // bar and never.
            assertEquals(Map.ofEntries(Map.entry("id", "hub"), Map.entry("name", "Shop hub"),
                    Map.entry("server", "Shop hub"), Map.entry("target", "hub-1"), Map.entry("mode", "velocity"),
                    Map.entry("group", "lobby"), Map.entry("pool", "pool-a"), Map.entry("profile", "shop"),
                    Map.entry("online", "?"), Map.entry("max", "?"), Map.entry("motd", "-"),
                    Map.entry("status", "unknown"), Map.entry("ping", "?"), Map.entry("status-reason", "checking"),
                    Map.entry("percent", "?"), Map.entry("bar", "----------"), Map.entry("last-update", "never")),
                    SignPlaceholders.values(sign, ServerState.UNKNOWN, ServerStatus.unknown(), profiles, bar));

            // Without group, pool or profile, these show none, none and default.
            SignRecord plain = new SignRecord("b", UUID.randomUUID(), "world", 0, 64, 0, ConnectionMode.DIRECT,
                    "127.0.0.1:1", null, false, "minecraft:stone");
            long now = System.currentTimeMillis();
            Map<String, Object> online = SignPlaceholders.values(plain, ServerState.ONLINE,
                    new ServerStatus(true, 7, 20, "Hi", now - 5_500, 12, ""), profiles, bar);
            // 7 of 20 is 35%, and 3.5 of ten marks rounds up to four filled. 5.5 seconds shows as
            // 5s ago, and the ping stays a long.
            assertEquals(List.of("b", "none", "none", "default", 7, 20, "Hi", "online", 12L, "none", 35, "####------",
                    "5s ago"), Stream.of("name", "group", "pool", "profile", "online", "max", "motd", "status", "ping",
                    "status-reason", "percent", "bar", "last-update").map(online::get).toList());

            // 150 of 100 is capped at 100% with a full bar, and 125.5 seconds shows as 2m ago.
            ServerStatus crowded = new ServerStatus(true, 150, 100, "", now - 125_500);
            assertEquals(List.of(100, "##########", "2m ago"), values(plain, crowded, profiles, bar, "last-update"));
            assertEquals(List.of(0, "----------"), values(plain, new ServerStatus(true, 0, 20, "", now), profiles, bar));
            // A maximum of 0 gives ? for the percent and an empty bar.
            assertEquals(List.of("?", "----------"), values(plain, new ServerStatus(true, 3, 0, "", now), profiles, bar));

            // Length within 3..30, one code point per mark, blanks back to the defaults.
            TelemetrySettings small = TelemetrySettings.load(
                    config("telemetry: {load-bar-length: 2, load-bar-filled: \"\uD83D\uDE00x\", load-bar-empty: \"\"}"));
            // Length 2 rises to 3, the filled mark keeps only its first code point (a surrogate
            // pair), and the blank empty mark reverts to -.
            assertEquals(new TelemetrySettings(3, "\uD83D\uDE00", "-"), small);
            // 1 of 2 is 50%, and 1.5 of three marks rounds up to two.
            assertEquals(List.of(50, "\uD83D\uDE00\uD83D\uDE00-"),
                    values(plain, new ServerStatus(true, 1, 2, "", now), profiles, small));
            // A length of 99 is cut to 30.
            assertEquals(30, TelemetrySettings.load(config("telemetry: {load-bar-length: 99}")).loadBarLength());
        }
    }

    /** The percent and bar values for the status, then any other keys asked for. */
    private static List<Object> values(SignRecord sign, ServerStatus status, ProfileService profiles,
                                       TelemetrySettings bar, String... more) {
        // The state passed in is the status's own state.
        Map<String, Object> values = SignPlaceholders.values(sign, status.state(), status, profiles, bar);
        return Stream.concat(Stream.of("percent", "bar"), Stream.of(more)).map(values::get).toList();
    }

    private static YamlConfiguration config(String yaml) {
        return YamlConfiguration.loadConfiguration(new StringReader(yaml));
    }
}
