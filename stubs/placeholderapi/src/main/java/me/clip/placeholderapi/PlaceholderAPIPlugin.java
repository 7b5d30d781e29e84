// Stand-in for PlaceholderAPI's plug-in main class: lets the server load and enable a plug-in named PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
