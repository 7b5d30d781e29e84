/*
 * Reads LookDisplaySettings from small YAML strings and compares them with the bundled config.yml.
 * The tests pin the clamping ranges, the fallbacks for bad values and the replacement of older
 * default texts.
 */
package studio.zaldelio.vserversigns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import studio.zaldelio.vserversigns.config.LookDisplaySettings;
import studio.zaldelio.vserversigns.model.ServerState;

/** Rules under jobs 25 and 26: how config.yml's look-display section is read. */
class LookRulesTest {
    /**
     * Settings from an empty document, where every key is missing; the other tests compare against
     * these.
     */
    private static final LookDisplaySettings DEFAULTS = load("");

    @Test
    void missingKeysGiveTheBundledValues() {
        // The path is relative to the working directory, so this expects the tests to run from the
        // project root.
        assertEquals(LookDisplaySettings.load(YamlConfiguration.loadConfiguration(
                new File("src/main/resources/config.yml"))), DEFAULTS);
    }

    @Test
    void numbersAreClampedToTheirRanges() {
        // Lower bounds as the expected list shows: range 1, MOTD length 8, each interval and stay
        // 1, and grace, fades and cooldown 0.
        LookDisplaySettings low = load("look-display: {range: 0, motd-max-length: 1, check-interval-ticks: 0,"
                + " refresh-interval-ticks: 0, locked-sign-refresh-ticks: 0, locked-enforce-interval-ticks: 0,"
                + " stay-ticks: 0, release-grace-ticks: -1, fade-in-ticks: -1, fade-out-ticks: -1,"
                + " locked-feedback-cooldown-millis: -1}");
        assertEquals(List.of(1, 8, 1, 1, 1, 1, 1, 0, 0, 0, 0), List.of(low.range(), low.motdMaxLength(),
                low.checkIntervalTicks(), low.refreshIntervalTicks(), low.lockedSignRefreshTicks(),
                low.lockedEnforceIntervalTicks(), low.stayTicks(), low.releaseGraceTicks(), low.fadeInTicks(),
                low.fadeOutTicks(), low.lockedFeedbackCooldownMillis()));
        // Upper bounds: range stops at 32 and MOTD length at 256.
        LookDisplaySettings high = load("look-display: {range: 99, motd-max-length: 999}");
        assertEquals(List.of(32, 256), List.of(high.range(), high.motdMaxLength()));
    }

    @Test
    void legacyDefaultsAreReplacedAndCustomTextIsKept() {
        // The older default texts count as unset, so these settings equal those from an empty
        // document.
        LookDisplaySettings legacy = load("look-display:\n"
                + "  locked-title: \"<red><bold><name></bold></red>\"\n"
                + "  locked-subtitle: \"<gray>You do not have access to this server.</gray>\"\n"
                + "  locked-sign-lines: [\"<red><bold>[LOCKED]</bold></red>\", \"<white><name></white>\","
                + " \"<gray>No access</gray>\", \"\"]\n");
        assertEquals(DEFAULTS, legacy);
        // An empty locked-sign-lines list also falls back to the default lines.
        assertEquals(DEFAULTS.lockedSignLines(), load("look-display: {locked-sign-lines: []}").lockedSignLines());

        // Custom text is kept: two sign lines are padded with empty strings to four, and FULL
        // keeps its default subtitle while ONLINE takes Up.
        LookDisplaySettings custom = load("look-display:\n  locked-title: Locked\n  locked-subtitle: <name>\n"
                + "  locked-sign-color: red\n  subtitles: {ONLINE: Up}\n  locked-sign-lines: [A, B]\n");
        assertEquals(List.of("Locked", "<name>", DyeColor.RED, List.of("A", "B", "", ""), "Up", "<gray>FULL</gray>"),
                List.of(custom.lockedTitle(), custom.lockedSubtitle(), custom.lockedSignColor(),
                        custom.lockedSignLines(), custom.subtitle(ServerState.ONLINE), custom.subtitle(ServerState.FULL)));
        // An unknown colour falls back to BLACK, and five lines are cut to four with the numbers
        // turned into strings.
        LookDisplaySettings odd = load("look-display: {locked-sign-color: mauve, locked-sign-lines: [1, 2, 3, 4, 5]}");
        assertEquals(DyeColor.BLACK, odd.lockedSignColor());
        assertEquals(List.of("1", "2", "3", "4"), odd.lockedSignLines());
    }

    private static LookDisplaySettings load(String yaml) {
        return LookDisplaySettings.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }
}
