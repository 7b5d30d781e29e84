/*
 * Runs /vsign subcommands from the console and from a player through PluginRun, and checks each
 * one three ways: the reply lines, the YAML files read back from disk, and the sign text after a
 * tick has redrawn it. Ids, group, profile and template names are typed in mixed case and asserted
 * in lowercase. The last test starts the plugin twice on the same folder to show that layouts in
 * config.yml move to layouts.yml on the first start and not once layouts.yml holds a custom
 * source-template.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 to 15: the /vsign commands past create and remove, and the legacy layout migration. */
class CommandJobsTest {
    @TempDir
    File folder;


    /**
     * Reads only the front side and serializes each line to plain text, so colours and formatting
     * do not affect the comparison.
     */
    private static List<String> lines(Block sign) {
        return ((Sign) sign.getState()).getSide(Side.FRONT).lines().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /**
     * Loads the file fresh from disk each time, so assertions see what the plugin saved and not
     * what it holds in memory.
     */
    private static YamlConfiguration yaml(PluginRun run, String name) {
        return YamlConfiguration.loadConfiguration(run.file(name));
    }

    @Test
    void maintenanceOfASignOrAGroupDrawsTheMaintenanceLayout() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block a = run.create("a", 0, "velocity lobby");
            Block b = run.create("b", 3, "velocity lobby hub");
            Block c = run.create("c", 6, "velocity lobby");
            // One tick draws the signs; a sign that was never pinged shows [UNKNOWN].
            run.server.tick(1);
            assertEquals("[UNKNOWN]", lines(a).getFirst());

            // "A" finds sign a, and group:Hub reaches group hub, which holds only b because c was
            // created without a group word.
            assertEquals("[VSigns] Maintenance enabled for a.", run.console("vsign maintenance A on").getFirst());
            assertEquals("[VSigns] Maintenance enabled for group:hub.",
                    run.console("vsign maintenance group:Hub toggle").getFirst());
            run.server.tick(1);
            // The maintenance layout puts the sign id on the second line.
            assertEquals(List.of("[MAINTENANCE]", "a", "Back soon", ""), lines(a));
            assertEquals(List.of("[MAINTENANCE]", "b", "Back soon", ""), lines(b));
            assertEquals("[UNKNOWN]", lines(c).getFirst());
            // Both switches are saved, the sign's in signs.yml and the group's in groups.yml.
            assertTrue(yaml(run, "signs.yml").getBoolean("signs.a.maintenance"));
            assertTrue(yaml(run, "groups.yml").getBoolean("groups.hub.maintenance"));

            run.console("vsign maintenance a off");
            run.server.tick(1);
            assertEquals("[UNKNOWN]", lines(a).getFirst());
            // An unknown id changes nothing and is reported by name.
            assertEquals("[VSigns] Sign nope not found.", run.console("vsign maintenance nope on").getFirst());
        }
    }

    @Test
    void groupCommandsKeepGroupsAndSignsFilesInStep() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            run.create("a", 0, "velocity lobby");
            run.create("b", 3, "velocity lobby");
            assertEquals("[VSigns] Created group Hub.", run.console("vsign group create Hub").getFirst());
            // The default of true makes this pass only when false is stored, not when the key is
            // absent.
            assertFalse(yaml(run, "groups.yml").getBoolean("groups.hub.maintenance", true));
            // The group name is matched in any case, and signs.yml stores it lowercase.
            run.console("vsign group add hub a");
            run.console("vsign group add HUB b");
            assertEquals("hub", yaml(run, "signs.yml").getString("signs.b.group"));
            run.console("vsign group maintenance hub on");
            assertTrue(yaml(run, "groups.yml").getBoolean("groups.hub.maintenance"));
            assertEquals(List.of("Sign groups (1)", "hub | members: 2 | maintenance: true"),
                    run.console("vsign group list"));

            // Removal takes the sign id, not the group, and deletes the sign's group key.
            assertEquals("[VSigns] Removed b from its group.", run.console("vsign group remove b").getFirst());
            assertNull(yaml(run, "signs.yml").getString("signs.b.group"));
            assertEquals("hub", yaml(run, "signs.yml").getString("signs.a.group"));
            // Deleting the group also clears the group key of its remaining member a.
            run.console("vsign group delete hub");
            assertFalse(yaml(run, "groups.yml").isSet("groups.hub"));
            assertNull(yaml(run, "signs.yml").getString("signs.a.group"));
            assertEquals("[VSigns] Group hub not found.", run.console("vsign group add hub a").getFirst());
        }
    }

    @Test
    void listShowsEverySignWithTargetModeStateAndGroup() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            // With no signs the list still prints its header with a count of 0.
            assertEquals(List.of("Managed signs (0)", "No signs have been created yet."), run.console("vsign list"));
            run.create("a", 0, "velocity lobby hub");
            run.create("d", 3, "direct 127.0.0.1:25599");
            run.console("vsign maintenance d on");
            List<String> list = run.console("vsign list");
            assertEquals("Managed signs (2)", list.getFirst());
            // contains is used because the order of the list lines is not asserted.
            assertTrue(list.contains("a -> lobby (velocity, unknown, group: hub)"), list.toString());
            assertTrue(list.contains("d -> 127.0.0.1:25599 (direct, maintenance, group: none)"), list.toString());
        }
    }

    @Test
    void infoByIdByLookingAndBySneakClickGivesTheDetails() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block a = run.create("a", 0, "velocity lobby");
            // The console form is short and prints the mode and state as upper-case names, unlike
            // the player's detail line.
            assertEquals(List.of("a -> lobby (VELOCITY, UNKNOWN)"), run.console("vsign info a"));
            assertEquals(List.of("[VSigns] Sign nope not found."), run.console("vsign info nope"));

            // The player stands at sign a, so "vsign info" without an id picks the looked-at sign.
            Player admin = run.playerAt("admin", a);
            admin.setOp(true);
            int before = admin.received().size();
            run.server.dispatchCommand(admin, "vsign info");
            admin.setSneaking(true);
            run.server.click(admin, a);
            String details = "chat: a | target: lobby | profile: default | pool: none | state: unknown"
                    + " | players: ?/? | ping: ?ms";
            // Both the command and the sneak click give the same detail line.
            assertEquals(List.of(details, details), PluginRun.since(admin, before).stream()
                    .filter(line -> line.startsWith("chat: ")).toList());
        }
    }

    @Test
    void setStoresEachOptionAndRedrawsTheSign() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            run.write("profiles.yml", "profiles:\n  vip:\n    display-name: \"VIP <id>\"\n");
            run.write("pools.yml", "pools:\n  lobbies:\n    targets: [velocity:lobby-1]\n");
            run.server.enablePlugins();
            // Before any name is set, the second line shows the sign id.
            Block a = run.create("a", 0, "velocity lobby");
            run.server.tick(1);
            assertEquals("a", lines(a).get(1));

            // "target proxy survival" is stored with mode VELOCITY, so proxy is accepted as a name
            // for that mode.
            for (String option : List.of("name Main Lobby", "profile VIP", "permission vip.join", "pool Lobbies",
                    "fallback velocity:limbo", "target proxy survival")) {
                assertTrue(run.console("vsign set a " + option).getFirst().startsWith("[VSigns] Updated"), option);
            }
            YamlConfiguration signs = yaml(run, "signs.yml");
            assertEquals(List.of("Main Lobby", "vip", "vip.join", "lobbies", "velocity:limbo", "VELOCITY", "survival"),
                    List.of("display-name", "profile", "permission", "pool", "fallback", "mode", "target").stream()
                            .map(key -> signs.getString("signs.a." + key)).toList());
            run.server.tick(1);
            // The set display name replaces the id on the redrawn sign.
            assertEquals("Main Lobby", lines(a).get(1));

            // A failed set leaves the stored profile as it was.
            assertEquals("[VSigns] Profile nope not found.", run.console("vsign set a profile nope").getFirst());
            assertEquals("vip", yaml(run, "signs.yml").getString("signs.a.profile"));
        }
    }

    @Test
    void templateListsAndAppliesAfterABackupThenReloads() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block a = run.create("a", 0, "velocity lobby");
            assertEquals(List.of("Layout templates (current source: custom)", "Available: classic, minimal"),
                    run.console("vsign template"));
            // The current file is kept to compare with the backup written before the template
            // replaces it.
            String before = Files.readString(run.file("layouts.yml").toPath());

            assertEquals("[VSigns] Applied layout template Minimal.",
                    run.console("vsign template apply Minimal").getFirst());
            File[] backups = run.file("backups").listFiles();
            assertEquals(1, backups.length);
            // Exactly one backup exists, and it holds the old layouts.yml byte for byte.
            assertEquals(before, Files.readString(backups[0].toPath()));
            assertEquals("minimal", yaml(run, "layouts.yml").getString("source-template"));
            run.server.tick(1);
            assertEquals(List.of("a", "unknown", "", ""), lines(a));

            // An unknown template name writes no backup.
            assertEquals("[VSigns] Template nope not found.", run.console("vsign template nope").getFirst());
            assertEquals(1, run.file("backups").listFiles().length);
        }
    }

    @Test
    void reloadReadsConfigAndEveryFileAgainAndRedraws() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            Block a = run.create("a", 0, "velocity lobby");
            run.server.tick(1);
            // Every file is rewritten and signs.yml is edited directly, so only the reload can
            // make the plugin see the changes.
            run.write("config.yml", "status-blocks:\n  MAINTENANCE: BLUE_CONCRETE\n");
            run.write("layouts.yml", "layouts:\n  MAINTENANCE:\n    frames:\n      - [\"Reloaded\", \"<server>\"]\n");
            run.write("messages.yml", "prefix: \"\"\nreloaded: \"Read again.\"\n");
            run.write("profiles.yml", "profiles:\n  default:\n    display-name: \"Hub <id>\"\n");
            YamlConfiguration signs = yaml(run, "signs.yml");
            signs.set("signs.a.maintenance", true);
            signs.save(run.file("signs.yml"));

            // The empty prefix leaves the reload reply bare.
            assertEquals(List.of("Read again."), run.console("vsign reload"));
            run.server.tick(1);
            // The reloaded maintenance layout and the profile's "Hub <id>" name are both drawn.
            assertEquals(List.of("Reloaded", "Hub a", "", ""), lines(a));
            // The status block at 0, 64, 0 takes the reloaded maintenance material.
            assertEquals(Material.BLUE_CONCRETE, run.world.getBlockAt(0, 64, 0).getType());
        }
    }

    @Test
    void tabCompletionFollowsSubcommandAndPosition() throws Exception {
        try (PluginRun run = PluginRun.start(folder)) {
            run.create("a", 0, "velocity lobby hub");
            run.create("b", 3, "velocity lobby");
            PluginCommand vsign = run.plugin.getCommand("vsign");
            // The subcommand prefix is matched without case.
            assertEquals(List.of("maintenance"), vsign.tabComplete(run.console(), "vsign", new String[] {"MA"}));
            assertEquals(List.of("a", "b", "group:hub"),
                    vsign.tabComplete(run.console(), "vsign", new String[] {"maintenance", ""}));
            assertEquals(List.of("classic", "minimal"),
                    vsign.tabComplete(run.console(), "vsign", new String[] {"template", "apply", ""}));
            assertEquals(List.of("permission", "pool", "profile"),
                    vsign.tabComplete(run.console(), "vsign", new String[] {"set", "a", "p"}));
            // create offers nothing past its id.
            assertEquals(List.of(), vsign.tabComplete(run.console(), "vsign", new String[] {"create", "x", "z"}));
        }
    }

    @Test
    void layoutsInAnExistingConfigAreMigratedOnFirstStartOnly() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            Block a = run.wallSign(0, 0);
            // Layouts kept under config.yml are what the migration moves.
            run.write("config.yml", "layouts:\n  UNKNOWN:\n    frames:\n      - [\"Old layout\", \"<server>\"]\n");
            run.write("signs.yml", "signs:\n  a:\n    world-uuid: " + run.world.getUID()
                    + "\n    x: 0\n    y: 64\n    z: -1\n    mode: VELOCITY\n    target: lobby\n");
            run.server.enablePlugins();
            YamlConfiguration layouts = yaml(run, "layouts.yml");
            assertEquals("migrated-from-config", layouts.getString("source-template"));
            // layouts.yml holds only the one layout config.yml had.
            assertEquals(List.of("UNKNOWN"), List.copyOf(layouts.getConfigurationSection("layouts").getKeys(false)));
            assertTrue(run.log.contains("Migrated existing sign layouts from config.yml to layouts.yml."));
            run.tickUntil(() -> lines(a).getFirst().equals("Old layout"));
            assertEquals(List.of("Old layout", "a", "", ""), lines(a));
        }
        // The same folder is used again, now with an existing custom layouts.yml, so no migration
        // is logged.
        try (PluginRun run = PluginRun.load(folder)) {
            run.write("layouts.yml", "source-template: custom\nlayouts: {}\n");
            run.server.enablePlugins();
            assertEquals("custom", yaml(run, "layouts.yml").getString("source-template"));
            assertFalse(run.log.contains("Migrated existing sign layouts from config.yml to layouts.yml."));
        }
    }
}
