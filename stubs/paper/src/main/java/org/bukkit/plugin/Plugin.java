// Stand-in for Paper's org.bukkit.plugin.Plugin: what the server knows of a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    Server getServer();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
