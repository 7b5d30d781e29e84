/*
 * Connects the plugin to PlaceholderAPI in two directions. It gives MessageService a resolver that
 * expands other plugins' percent placeholders in outgoing text. It also registers an expansion
 * that answers %vserversigns_...% requests from sign, status and queue data. Both paths check the
 * PLACEHOLDER_API feature toggle on every call, so switching it off stops resolution without
 * unregistering anything. The expansion is registered in the constructor and removed only by
 * close.
 */
package studio.zaldelio.vserversigns.integration;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import studio.zaldelio.vserversigns.config.FeatureToggleService;
import studio.zaldelio.vserversigns.config.MessageService;
import studio.zaldelio.vserversigns.config.PluginSettings;
import studio.zaldelio.vserversigns.config.ProfileService;
import studio.zaldelio.vserversigns.model.SignRecord;
import studio.zaldelio.vserversigns.network.QueueService;
import studio.zaldelio.vserversigns.sign.SignManager;
import studio.zaldelio.vserversigns.sign.SignPlaceholders;

public final class PlaceholderIntegration {
    private final Expansion expansion;

    public PlaceholderIntegration(JavaPlugin plugin, MessageService messages, SignManager manager,
                                  ProfileService profiles, QueueService queue,
                                  FeatureToggleService toggles, Supplier<PluginSettings> settings) {
        // The resolver runs for each text. It skips PlaceholderAPI and returns the text unchanged
        // when the toggle is off or the text holds no '%', since setPlaceholders looks for
        // percent-delimited placeholders.
        messages.externalResolver((player, text) -> toggles.enabled(FeatureToggleService.Feature.PLACEHOLDER_API)
                && text.indexOf('%') >= 0
                ? PlaceholderAPI.setPlaceholders(player, text)
                : text);
        this.expansion = new Expansion(plugin, manager, profiles, queue, toggles, settings);
        this.expansion.register();
        plugin.getLogger().info("Enabled PlaceholderAPI input and VServerSigns expansion support.");
    }

    public void close() {
        this.expansion.unregister();
    }

    private static final class Expansion extends PlaceholderExpansion {
        /**
         * These are the recognised trailing fields of sign_<id>_<field>. The loop tries them in
         * this order and stops at the first suffix that matches.
         */
        private static final List<String> FIELDS = List.of(
                "state", "online", "max", "ping", "percent", "bar", "motd", "name", "queue");

        private final JavaPlugin plugin;
        private final SignManager manager;
        private final ProfileService profiles;
        private final QueueService queue;
        private final FeatureToggleService toggles;
        private final Supplier<PluginSettings> settings;

        private Expansion(JavaPlugin plugin, SignManager manager, ProfileService profiles, QueueService queue,
                          FeatureToggleService toggles, Supplier<PluginSettings> settings) {
            this.plugin = plugin;
            this.manager = manager;
            this.profiles = profiles;
            this.queue = queue;
            this.toggles = toggles;
            this.settings = settings;
        }

        @Override public @NotNull String getIdentifier() { return "vserversigns"; }
        @Override public @NotNull String getAuthor() { return "Example Maker"; }
        @Override public @NotNull String getVersion() { return this.plugin.getPluginMeta().getVersion(); }
        /**
         * Returning true keeps the expansion registered when PlaceholderAPI reloads its
         * expansions.
         */
        @Override public boolean persist() { return true; }

        /**
         * Returns null for anything it does not handle, which PlaceholderAPI treats as an unknown
         * placeholder and leaves as written.
         */
        @Override
        public @Nullable String onRequest(OfflinePlayer player, @NotNull String parameters) {
            if (!this.toggles.enabled(FeatureToggleService.Feature.PLACEHOLDER_API)) {
                return null;
            }
            // Lowercasing makes the keywords case-insensitive, and it also lowercases the sign id
            // passed to SignManager.
            String input = parameters.toLowerCase(Locale.ROOT);
            if (input.equals("total_signs")) return Integer.toString(this.manager.signs().size());
            if (input.equals("total_queued")) return Integer.toString(this.queue.totalSize());
            if (!input.startsWith("sign_")) return null;

            // Parameters look like sign_<id>_<field>
            for (String field : FIELDS) {
                String suffix = "_" + field;
                // Skips fields that do not end the input. The length check keeps the substring
                // bounds valid, but it still allows an empty id for input such as sign__online.
                if (!input.endsWith(suffix) || input.length() < "sign_".length() + suffix.length()) {
                    continue;
                }
                // Example: sign_lobby_1_online matches _online, and substring(5, 19 - 7 = 12)
                // yields lobby_1, so underscores inside ids are kept.
                String id = input.substring("sign_".length(), input.length() - suffix.length());
                SignRecord sign = this.manager.sign(id).orElse(null);
                // An unknown id returns null at once, and the remaining fields are not tried.
                if (sign == null) return null;
                if (field.equals("queue")) return Integer.toString(this.queue.size(sign.id()));
                // This is the same value map that the in-game info line in SignListener is built
                // from.
                Map<String, Object> values = SignPlaceholders.values(sign, this.manager.state(sign),
                        this.manager.status(sign), this.profiles, this.settings.get().telemetry());
                // The "state" field is exposed under the "status" key
                Object value = values.get(field.equals("state") ? "status" : field);
                // A key missing from the map yields null, not the string "null".
                return value == null ? null : String.valueOf(value);
            }
            return null;
        }
    }
}
