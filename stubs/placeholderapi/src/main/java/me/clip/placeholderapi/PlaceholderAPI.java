// Stand-in for PlaceholderAPI's PlaceholderAPI: fills %identifier_params% placeholders from registered expansions.
package me.clip.placeholderapi;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Map<String, PlaceholderExpansion> REGISTERED = registry();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            int start = text.indexOf('%', index);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) break;
            String value = resolve(player, text.substring(start + 1, end));
            if (value == null) {
                // Unresolved: keep the opening '%' and look again from the closing one, which may open the next placeholder.
                result.append(text, index, end);
                index = end;
            } else {
                result.append(text, index, start).append(value);
                index = end + 1;
            }
        }
        return result.append(text, index, text.length()).toString();
    }

    private static String resolve(OfflinePlayer player, String placeholder) {
        int separator = placeholder.indexOf('_');
        if (separator <= 0) return null;
        PlaceholderExpansion expansion = REGISTERED.get(placeholder.substring(0, separator).toLowerCase(Locale.ROOT));
        return expansion == null ? null : expansion.onRequest(player, placeholder.substring(separator + 1));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, PlaceholderExpansion> registry() {
        try {
            Field field = PlaceholderExpansion.class.getDeclaredField("REGISTERED");
            field.setAccessible(true);
            return (Map<String, PlaceholderExpansion>) field.get(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
