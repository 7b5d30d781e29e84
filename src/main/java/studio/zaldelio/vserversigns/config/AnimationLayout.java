/*
 * Immutable settings for a sign animation. The compact constructor raises the tick interval to at
 * least 1 and guarantees at least one frame.
 */
package studio.zaldelio.vserversigns.config;

import java.util.List;

import org.bukkit.DyeColor;

public record AnimationLayout(
        int intervalTicks,
        DyeColor signColor,
        boolean glowingText,
        List<List<String>> frames) {

    public AnimationLayout {
        intervalTicks = Math.max(1, intervalTicks);
        // A null or empty frame list becomes a single frame of four empty lines. Any other list is
        // copied, so changes the caller makes later do not reach the record.
        frames = frames == null || frames.isEmpty() ? List.of(List.of("", "", "", "")) : List.copyOf(frames);
    }
}
