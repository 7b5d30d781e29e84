/*
 * Plays a look particle and click, success and failure sounds to a single player, using the effect
 * profile that ProfileService returns for the sign. Each call first checks a global feature
 * toggle, then the profile's own enabled flags and that the chosen particle or sound is set. Any
 * RuntimeException thrown by the Bukkit call is caught and dropped, so a badly configured effect
 * does not reach the caller.
 */
package studio.zaldelio.vserversigns.sign;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import studio.zaldelio.vserversigns.config.EffectProfile;
import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.model.SignRecord;

/** Plays optional particle and sound effects. */
public final class EffectService {
    private final ProfileService profiles;
    private final FeatureToggleService toggles;

    public EffectService(ProfileService profiles, FeatureToggleService toggles) {
        this.profiles = profiles;
        this.toggles = toggles;
    }

    public void look(Player player, SignRecord sign, Location location) {
        // The profile is looked up before the toggle check, so the lookup runs even when particles
        // are switched off globally.
        EffectProfile effects = profiles.profile(sign).effects();
        if (!toggles.enabled(FeatureToggleService.Feature.PARTICLES)) return;
        if (!effects.enabled() || !effects.particlesEnabled() || effects.lookParticle() == null
                || effects.lookParticleCount() <= 0) {
            return;
        }
        try {
            // The offset puts the particles at the block's horizontal centre, a little above its
            // middle. The spreads are 0.22, 0.28 and 0.22 and the extra value is 0.005. Only this
            // player is sent the particles.
            player.spawnParticle(effects.lookParticle(), location.clone().add(0.5, 0.55, 0.5),
                    effects.lookParticleCount(), 0.22, 0.28, 0.22, 0.005);
        } catch (RuntimeException ignored) {
        }
    }

    public void click(Player player, SignRecord sign) {
        if (!toggles.enabled(FeatureToggleService.Feature.SOUNDS)) return;
        sound(player, profiles.profile(sign).effects(), profiles.profile(sign).effects().clickSound());
    }

    public void success(Player player, SignRecord sign) {
        if (!toggles.enabled(FeatureToggleService.Feature.SOUNDS)) return;
        sound(player, profiles.profile(sign).effects(), profiles.profile(sign).effects().successSound());
    }

    public void failure(Player player, SignRecord sign) {
        if (!toggles.enabled(FeatureToggleService.Feature.SOUNDS)) return;
        sound(player, profiles.profile(sign).effects(), profiles.profile(sign).effects().failureSound());
    }

    private static void sound(Player player, EffectProfile effects, String sound) {
        // The sound is played at the player's own position, using the profile's volume and pitch.
        if (!effects.enabled() || !effects.soundsEnabled() || sound == null) return;
        try {
            player.playSound(player.getLocation(), sound, effects.volume(), effects.pitch());
        } catch (RuntimeException ignored) {
        }
    }
}
