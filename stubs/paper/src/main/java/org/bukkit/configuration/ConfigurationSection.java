// Stand-in for Paper's ConfigurationSection: a node of a configuration, read and written by '.'-separated paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares only part of Bukkit's ConfigurationSection methods.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    boolean isString(String path);

    boolean isList(String path);

    boolean isSet(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    void addDefault(String path, Object value);
}
