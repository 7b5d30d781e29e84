// Stand-in for PlaceholderAPI's PlaceholderExpansion: an identifier's answers, kept in a registry while registered.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    // Read by PlaceholderAPI.setPlaceholders, which sits in another package, through reflection.
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Replaces an expansion already registered under the same identifier. */
    public boolean register() {
        REGISTERED.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    public void unregister() {
        REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
