// Stand-in for Paper's FileConfiguration: a root section that can be saved, with defaults that reads fall back to.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends MemorySection {

    public abstract void save(File file) throws IOException;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
