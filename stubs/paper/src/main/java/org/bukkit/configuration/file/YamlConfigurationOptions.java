// Stand-in for Paper's YamlConfigurationOptions: the header and copy-defaults settings used when saving.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    String header;
    boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
