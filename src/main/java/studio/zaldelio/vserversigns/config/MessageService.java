/*
 * Turns MiniMessage templates into Adventure components and sends them to command senders. A key
 * is looked up first in the server's messages.yml, then in the copy bundled in the plugin jar,
 * then in a fallback. Every template first passes through an external resolver, which is identity
 * by default and can rewrite text for each player. Placeholders are then inserted as unparsed
 * text, so their values are shown literally and are never read as tags.
 */
package studio.zaldelio.vserversigns.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {

    private final JavaPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Both configurations are replaced whole on reload. volatile lets other threads see the new
     * objects.
     */
    private volatile YamlConfiguration messages;
    private volatile YamlConfiguration bundledMessages;
    /**
     * Receives the player, or null when there is none, together with the raw template. It is
     * replaced through externalResolver.
     */
    private volatile BiFunction<OfflinePlayer, String, String> externalResolver = (player, text) -> text;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }

        this.messages = YamlConfiguration.loadConfiguration(file);

        // The bundled defaults are read from the jar on each reload, so keys absent from the
        // server copy still resolve. A null stream leaves an empty configuration.
        try (InputStream stream = plugin.getResource("messages.yml")) {
            this.bundledMessages = stream == null
                    ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            this.bundledMessages = new YamlConfiguration();
            plugin.getLogger().warning("Could not load bundled message defaults: " + exception.getMessage());
        }
    }

    public Component component(String key, Map<String, ?> placeholders) {
        return parse(template(key), placeholders);
    }

    public Component parse(String template, Map<String, ?> placeholders) {
        return parse(null, template, placeholders);
    }

    /**
     * The resolver runs on the raw template before MiniMessage parsing, so any tags it adds are
     * rendered. Placeholder values are inserted unparsed: with name mapped to "<red>x", the output
     * shows the literal text <red>x.
     */
    public Component parse(OfflinePlayer player, String template, Map<String, ?> placeholders) {
        List<TagResolver> resolvers = new ArrayList<>();
        placeholders.forEach((key, value) ->
                resolvers.add(Placeholder.unparsed(key, String.valueOf(value))));

        return miniMessage.deserialize(externalResolver.apply(player, template), TagResolver.resolver(resolvers));
    }

    public void externalResolver(BiFunction<OfflinePlayer, String, String> resolver) {
        // Null restores the identity resolver, so parse never needs a null check.
        this.externalResolver = resolver == null ? (player, text) -> text : resolver;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, ?> placeholders) {
        // The prefix is joined to the template before parsing, so it shares the message's
        // placeholders and resolver pass. The player is set only for Player senders and is null
        // for the console.
        String prefix = template("prefix", "");
        OfflinePlayer player = sender instanceof Player online ? online : null;
        sender.sendMessage(parse(player, prefix + template(key), placeholders));
    }

    /**
     * A list in messages.yml wins as a whole over the bundled list. Otherwise the bundled list is
     * used, and a key missing from both prints nothing. Lines pass the resolver with no player and
     * get no placeholders.
     */
    public void sendList(CommandSender sender, String key) {
        List<String> lines = messages.isList(key)
                ? messages.getStringList(key)
                : bundledMessages.getStringList(key);
        for (String line : lines) {
            sender.sendMessage(parse(line, Map.of()));
        }
    }

    private String template(String key) {
        return template(key, "<red>Missing message: " + key + "</red>");
    }

    /**
     * A key set in messages.yml wins, even when it holds an empty string. Otherwise the bundled
     * value is used, then the fallback. Through the one-argument overload, a missing key shows as
     * a red notice naming the key.
     */
    private String template(String key, String fallback) {
        String configured = messages.getString(key);
        return configured != null
                ? configured
                : bundledMessages.getString(key, fallback);
    }
}
