/*
 * Checks that a profile from profiles.yml changes what a sign shows and plays. The first test
 * writes a vip profile before enabling the plug-in, creates a sign and moves it onto vip by
 * console command. It then reads the sign's lines, the block behind it, the look title and
 * particles for a permitted player, the denial shown to a player without the permission, and the
 * sounds on a click. The second test builds a ProfileService directly and compares parsed effect
 * values.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.zaldelio.vserversigns.config.EffectProfile;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.config.SignProfile;
import studio.zaldelio.vserversigns.model.ServerState;

/** Job 29 (profiles change what their signs draw, require and play) and the profiles.yml rules. */
class ProfileJobsTest {
    @TempDir
    File folder;

    @Test
    void aProfileChangesNameLayoutBlocksAccessLookAndEffects() throws Exception {
        // Loaded without enabling, so profiles.yml is in place before the plug-in reads it.
        try (PluginRun run = PluginRun.load(folder)) {
            run.write("profiles.yml", """
                    profiles:
                      vip:
                        display-name: "VIP <id>"
                        layout: Minimal
                        permission: rank.vip
                        look-title: "<gold>Welcome to <server></gold>"
                        look-subtitles: {UNKNOWN: "<gray><id> is warming up</gray>"}
                        status-blocks: {UNKNOWN: BLUE_CONCRETE}
                        effects: {look-particle: flame, look-particle-count: 5, click-sound: none,
                                  success-sound: "Minecraft:UI.Toast", volume: 0.5, pitch: 2}
                    """);
            run.server.enablePlugins();
            Block hub = run.wallSign(0, 0);
            Player admin = run.playerAt("Admin", hub);
            admin.setOp(true);
            run.server.dispatchCommand(admin, "vsign create hub velocity hub");
            run.server.tick(1);
            // Before a profile is set, the sign shows the built-in text for the unknown state.
            assertEquals("[UNKNOWN] | hub | checking | ", PluginRun.lines(hub));

            run.console("vsign set hub profile vip");
            run.server.tick(1);
            // The Minimal layout fills in the display name VIP <id>, and the block south of the
            // sign takes the UNKNOWN status block.
            assertEquals("VIP hub | unknown |  | ", PluginRun.lines(hub));
            assertEquals(Material.BLUE_CONCRETE, hub.getRelative(BlockFace.SOUTH).getType());

            Player member = run.playerAt("Member", hub);
            member.setPermission("rank.vip", true);
            Player guest = run.playerAt("Guest", hub);
            run.server.tick(5);
            // In the look title <server> becomes the display name and <id> becomes the sign id;
            // the colour tags are gone from the received lines.
            assertEquals(List.of("particle: FLAME x5", "title: Welcome to VIP hub | hub is warming up"),
                    member.received().stream().filter(line -> line.matches("(title|particle|sign).*")).toList());
            // Guest lacks rank.vip, so it gets the restricted title and a changed sign text at the
            // sign's position.
            assertTrue(guest.received().containsAll(List.of("title: ACCESS RESTRICTED | VIP hub | Permission required",
                    "sign 0 64 -1: ACCESS DENIED | VIP hub | Restricted server | Contact staff | BLACK | glow=false")),
                    guest.received().toString());

            // No click sound ("none"); the success sound as the player connects.
            int before = member.received().size();
            run.server.click(member, hub);
            // The success sound name arrives lowercased and plays at the set volume 0.5 and pitch
            // 2.0; message lines are filtered out.
            assertEquals(List.of("chat: [VSigns] Connecting to hub...", "sound: minecraft:ui.toast 0.5 2.0"),
                    PluginRun.since(member, before).stream().filter(line -> !line.startsWith("message ")).toList());
        }
    }

    @Test
    void effectsAreClampedDefaultedOrOffAndAFileDefaultCatchesUnknownNames() throws Exception {
        try (PluginRun run = PluginRun.load(folder)) {
            run.write("profiles.yml", """
                    profiles:
                      default: {display-name: "Main <id>"}
                      Loud:
                        status-blocks: {ONLINE: nonsense, FULL: orange_dye, OFFLINE: minecraft:red_concrete}
                        effects: {look-particle: sparkles, look-particle-count: 99, look-particle-interval-ticks: 0,
                                  click-sound: " ", success-sound: NONE, failure-sound: Custom.Sound, volume: -1, pitch: 0}
                      quiet:
                        effects: {sounds-enabled: false, look-particle: None, look-particle-count: -3}
                      bare: {}
                    """);
            ProfileService profiles = new ProfileService(run.plugin);
            // The built-in effect values a profile gets when it sets nothing.
            EffectProfile defaults = new EffectProfile(true, true, true, Particle.END_ROD, 2, 12,
                    "minecraft:block.note_block.pling", "minecraft:entity.enderman.teleport",
                    "minecraft:block.note_block.bass", 0.7F, 1.0F);
            // Found though the file spells it Loud. The unknown particle sparkles leaves END_ROD,
            // count 99 is cut to 20 and interval 0 rises to 1. A blank click sound keeps the
            // default, NONE turns the success sound off as null and Custom.Sound is lowercased.
            // Volume -1 rises to 0 and pitch 0 rises to 0.1.
            assertEquals(new EffectProfile(true, true, true, Particle.END_ROD, 20, 1, "minecraft:block.note_block.pling",
                    null, "custom.sound", 0.0F, 0.1F), profiles.profile("LOUD").effects());
            // sounds-enabled false clears the third flag while the sound names stay, None removes
            // the particle, and count -3 rises to 0.
            assertEquals(new EffectProfile(true, true, false, null, 0, 12, "minecraft:block.note_block.pling",
                    "minecraft:entity.enderman.teleport", "minecraft:block.note_block.bass", 0.7F, 1.0F),
                    profiles.profile("quiet").effects());
            // An empty profile gets every default.
            assertEquals(defaults, profiles.profile("bare").effects());
            SignProfile loud = profiles.profile("loud");
            // nonsense and orange_dye, an item rather than a block, fall back to the given STONE;
            // the namespaced minecraft:red_concrete is accepted.
            assertEquals(List.of(Material.STONE, Material.STONE, Material.RED_CONCRETE), List.of(
                    loud.block(ServerState.ONLINE, Material.STONE), loud.block(ServerState.FULL, Material.STONE),
                    loud.block(ServerState.OFFLINE, Material.STONE)));

            // The file's default replaces the built-in one and answers unknown and missing names.
            assertEquals(List.of("Main <id>", "Main <id>", "default"), List.of(profiles.profile("nobody").displayName(),
                    profiles.profile((String) null).displayName(), profiles.profile("nobody").name()));
            // The file's default sets only a display name, so its effects are the built-in ones.
            assertEquals(defaults, profiles.profile("nobody").effects());
        }
    }
}
