/*
 * Plain record that bundles particle and sound options. It does no clamping or validation of its
 * values.
 */
package studio.zaldelio.vserversigns.config;

import org.bukkit.Particle;

public record EffectProfile(
        boolean enabled,
        boolean particlesEnabled,
        boolean soundsEnabled,
        Particle lookParticle,
        int lookParticleCount,
        int lookParticleIntervalTicks,
        String clickSound,
        String successSound,
        String failureSound,
        float volume,
        float pitch) {
}
