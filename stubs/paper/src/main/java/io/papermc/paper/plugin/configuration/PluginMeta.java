// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: a plug-in's name and version.
package io.papermc.paper.plugin.configuration;

public class PluginMeta {
    private final String name;
    private final String version;

    public PluginMeta(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
