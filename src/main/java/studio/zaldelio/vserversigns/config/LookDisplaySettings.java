/*
 * Immutable snapshot of the look-display section of the main config, covering titles, subtitles,
 * MOTD formatting and the locked-sign text. load reads each value with a default and clamps
 * numbers into fixed ranges. The locked title, the locked subtitle and the locked-sign lines
 * replace an exact older default with a newer one and keep any other custom value.
 */
package studio.zaldelio.vserversigns.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.DyeColor;
import org.bukkit.configuration.file.FileConfiguration;

import studio.zaldelio.vserversigns.model.ServerState;

public record LookDisplaySettings(
        boolean enabled,
        boolean showWhileSneaking,
        boolean showMotd,
        boolean lockedChatMessageEnabled,
        boolean lockedSignEnabled,
        int lockedFeedbackCooldownMillis,
        int lockedEnforceIntervalTicks,
        int range,
        int motdMaxLength,
        String motdFormat,
        int checkIntervalTicks,
        int refreshIntervalTicks,
        int lockedSignRefreshTicks,
        int releaseGraceTicks,
        int fadeInTicks,
        int stayTicks,
        int fadeOutTicks,
        String title,
        String lockedTitle,
        String lockedSubtitle,
        DyeColor lockedSignColor,
        boolean lockedSignGlowing,
        List<String> lockedSignLines,
        Map<ServerState, String> subtitles) {

    /**
     * Both collections are made unmodifiable here, so later changes to the caller's list or map do
     * not carry into the record.
     */
    public LookDisplaySettings {
        lockedSignLines = List.copyOf(lockedSignLines);
        subtitles = Map.copyOf(subtitles);
    }

    public static LookDisplaySettings load(FileConfiguration config) {
        // Every state gets a subtitle, which defaults to its name wrapped in gray, so subtitle
        // does not return null for a ServerState.
        Map<ServerState, String> subtitles = new EnumMap<>(ServerState.class);
        for (ServerState state : ServerState.values()) {
            subtitles.put(state, config.getString("look-display.subtitles." + state.name(), "<gray>" + state.name() + "</gray>"));
        }

        // Ranges after clamping: range 1 to 32 with default 7, motd-max-length 8 to 256, every
        // interval and stay at least 1, and cooldown, grace and fades at least 0. For example,
        // range 50 becomes 32 and range 0 becomes 1.
        return new LookDisplaySettings(
                config.getBoolean("look-display.enabled", true),
                config.getBoolean("look-display.show-while-sneaking", false),
                config.getBoolean("look-display.show-motd", true),
                config.getBoolean("look-display.locked-chat-message-enabled", true),
                config.getBoolean("look-display.locked-sign-enabled", true),
                Math.max(0, config.getInt("look-display.locked-feedback-cooldown-millis", 750)),
                Math.max(1, config.getInt("look-display.locked-enforce-interval-ticks", 1)),
                Math.min(32, Math.max(1, config.getInt("look-display.range", 7))),
                Math.min(256, Math.max(8, config.getInt("look-display.motd-max-length", 48))),
                config.getString("look-display.motd-format", " <dark_gray>|</dark_gray> <gray><motd></gray>"),
                Math.max(1, config.getInt("look-display.check-interval-ticks", 4)),
                Math.max(1, config.getInt("look-display.refresh-interval-ticks", 12)),
                Math.max(1, config.getInt("look-display.locked-sign-refresh-ticks", 4)),
                Math.max(0, config.getInt("look-display.release-grace-ticks", 8)),
                Math.max(0, config.getInt("look-display.fade-in-ticks", 2)),
                Math.max(1, config.getInt("look-display.stay-ticks", 16)),
                Math.max(0, config.getInt("look-display.fade-out-ticks", 4)),
                config.getString("look-display.title", "<gradient:#55FFFF:#5555FF><bold><server></bold></gradient>"),
                migrated(config, "look-display.locked-title", "<red><bold><name></bold></red>", "<gradient:#FF5555:#FFAA00><bold>ACCESS RESTRICTED</bold></gradient>"),
                migrated(config, "look-display.locked-subtitle", "<gray>You do not have access to this server.</gray>", "<white><name></white> <dark_gray>|</dark_gray> <gray>Permission required</gray>"),
                lockedColor(config),
                config.getBoolean("look-display.locked-sign-glowing", false),
                lockedLines(config),
                subtitles);
    }

    public String subtitle(ServerState state) {
        return subtitles.get(state);
    }


    /**
     * Configured lines are used unless the list is missing, empty, or exactly equal to the older
     * default set; in those cases the newer defaults apply. The result always has four entries:
     * short lists are padded with empty strings, and anything past the fourth line is dropped.
     */
    private static List<String> lockedLines(FileConfiguration config) {
        List<String> lines = config.getStringList("look-display.locked-sign-lines");
        List<String> legacy = List.of("<red><bold>[LOCKED]</bold></red>", "<white><name></white>", "<gray>No access</gray>", "");
        if (lines.isEmpty() || lines.equals(legacy)) {
            lines = List.of(
                    "<red><bold>ACCESS DENIED</bold></red>",
                    "<gold><name></gold>",
                    "<gray>Restricted server</gray>",
                    "<dark_gray>Contact staff</dark_gray>");
        }

        ArrayList<String> normalized = new ArrayList<>(4);
        for (int index = 0; index < 4; index++) {
            normalized.add(index < lines.size() ? lines.get(index) : "");
        }
        return normalized;
    }

    /**
     * An unknown color name falls back to BLACK.
     */
    private static DyeColor lockedColor(FileConfiguration config) {
        try {
            return DyeColor.valueOf(config.getString("look-display.locked-sign-color", "BLACK").toUpperCase());
        } catch (IllegalArgumentException exception) {
            return DyeColor.BLACK;
        }
    }

    /**
     * A value counts as outdated only when it equals the old default exactly. A missing key yields
     * the replacement through the getString default. Any edited text is kept, even one that
     * differs by a single space.
     */
    private static String migrated(FileConfiguration config, String path, String legacy, String replacement) {
        String configured = config.getString(path, replacement);
        return configured == null || configured.equals(legacy) ? replacement : configured;
    }
}
