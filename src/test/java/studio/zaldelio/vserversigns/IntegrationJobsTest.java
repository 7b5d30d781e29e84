/*
 * Checks the PlaceholderAPI hook in both directions and the values behind the bStats charts. The
 * first test resolves the plug-in's own %vserversigns_...% placeholders through PlaceholderAPI,
 * uses placeholders inside a messages.yml entry, then turns the placeholder-api toggle off and
 * reloads to show both stop. The second reads the plug-in's private metrics snapshot by
 * reflection, before and after signs exist and after toggles and config change. It also checks the
 * bStats config file and thread names.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusServer;

/** Job 28 (PlaceholderAPI both ways) and job 30 (bStats charts with the relocated Metrics, submission off). */
class IntegrationJobsTest {
    /**
     * Each test gets its own server folder, so the bStats config read below is one this run wrote.
     */
    @TempDir
    File folder;

    @Test
    void expansionAndMessagesResolvePlaceholdersUntilTheToggleIsOff() throws Exception {
        try (StatusServer backend = new StatusServer(0, 1, 1, "m"); PluginRun run = PluginRun.load(folder)) {
            // Written before enablePlugins so the message with placeholders is the one that gets
            // loaded.
            run.write("messages.yml", "queue-not-queued: \"<red>Not queued; %vserversigns_total_queued% wait"
                    + " for %vserversigns_sign_game_name%.</red>\"\n");
            run.server.enablePlugins();
            run.create("hub", 0, "velocity hub");
            Block game = run.create("game", 3, "direct 127.0.0.1:" + backend.port());
            // Waits until the game sign reads FULL, so the click below puts one player in its
            // queue and total_queued becomes 1.
            run.tickUntil(() -> PluginRun.lines(game).startsWith("[FULL]"));
            run.server.click(run.server.addPlayer("Queued"), game);

            Player fan = run.server.addPlayer("Fan");
            // GAME resolves like game, so sign ids match regardless of case; an unknown sign
            // (nope) or unknown field (colour) is left exactly as written.
            String text = "%vserversigns_total_signs% %vserversigns_total_queued% %vserversigns_sign_GAME_state%"
                    + " %vserversigns_sign_game_online%/%vserversigns_sign_game_max% %vserversigns_sign_game_queue%"
                    + " %vserversigns_sign_hub_name% %vserversigns_sign_nope_state% %vserversigns_sign_game_colour%";
            assertEquals("2 1 full 1/1 1 hub %vserversigns_sign_nope_state% %vserversigns_sign_game_colour%",
                    PlaceholderAPI.setPlaceholders(fan, text));
            assertEquals("chat: [VSigns] Not queued; 1 wait for game.", run.say(fan, "vsign queue"));

            // With placeholder-api off after the reload, PlaceholderAPI returns the text
            // unchanged, and the message shows its placeholders raw.
            run.write("toggles.yml", "features:\n  placeholder-api: false\n");
            run.console("vsign reload");
            assertEquals(text, PlaceholderAPI.setPlaceholders(fan, text));
            assertEquals("chat: [VSigns] Not queued; %vserversigns_total_queued% wait for"
                    + " %vserversigns_sign_game_name%.", run.say(fan, "vsign queue"));
        }
    }

    @Test
    void chartsAreSetUpWithOptedOutBstatsAndReadThePluginsState() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            // Both files are written before enablePlugins so the first snapshot already counts
            // them.
            run.write("pools.yml", "pools:\n  lobbies: {targets: [velocity:a, velocity:b]}\n");
            run.write("profiles.yml", "profiles:\n  vip: {}\n");
            run.server.enablePlugins();
            // The relocated Metrics read the owner's opt-out and completed the file; nothing submits.
            YamlConfiguration bstats = YamlConfiguration.loadConfiguration(new File(folder, "plugins/bStats/config.yml"));
            // enabled is read with a default of true, so false must come from the file; a set
            // serverUuid shows the file was filled in.
            assertEquals(List.of(false, true), List.of(bstats.getBoolean("enabled", true), bstats.isSet("serverUuid")));
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("bStats")));
            // The last four booleans are the ones that turn false once the toggles and
            // change-backing-blocks are switched off below.
            assertEquals(List.of(0, 0, 0, 0, 1, 2, true, true, true, true), snapshot(run));

            run.create("hub", 0, "velocity hub lobby");
            run.create("game", 3, "direct 127.0.0.1:1");
            run.console("vsign refresh");
            // Two signs and a refresh change the first four values from 0.
            assertEquals(List.of(2, 1, 1, 1, 1, 2, true, true, true, true), snapshot(run));

            run.write("toggles.yml", "features:\n  queue: false\n  placeholder-api: false\n  look-display: false\n");
            run.write("config.yml", "settings:\n  change-backing-blocks: false\n");
            run.console("vsign reload");
            // Only the four booleans change on reload; the counts stay as they were.
            assertEquals(List.of(2, 1, 1, 1, 1, 2, false, false, false, false), snapshot(run));
        }
    }

    /** The values the charts read: the plug-in's metrics snapshot, in the record's order. */
    private static List<Object> snapshot(PluginRun run) throws Exception {
        // The field is private, so setAccessible is needed; it holds an AtomicReference whose get
        // gives the current record.
        Field field = VServerSignsPlugin.class.getDeclaredField("metricsSnapshot");
        field.setAccessible(true);
        Record snapshot = (Record) ((AtomicReference<?>) field.get(run.plugin)).get();
        List<Object> values = new ArrayList<>();
        // getRecordComponents returns components in declaration order, so the list matches the
        // record's order. Each accessor is made accessible because the record type itself may not
        // be public.
        for (RecordComponent component : snapshot.getClass().getRecordComponents()) {
            component.getAccessor().setAccessible(true);
            values.add(component.getAccessor().invoke(snapshot));
        }
        return values;
    }

}
