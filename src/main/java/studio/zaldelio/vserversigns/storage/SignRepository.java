/*
 * Reads and writes managed signs and sign groups as YAML in the plugin data folder, with signs
 * under a top-level signs section keyed by id and groups under groups keyed by name. Loading
 * returns maps in file order and gives an empty map when the section is absent; a sign entry that
 * fails to parse is logged and skipped, and the rest still load. Saving rebuilds the whole file
 * from the given map, writes it to a .tmp file beside the target and then moves it over the
 * target, so the target is replaced only after the new content is fully written.
 */
package studio.zaldelio.vserversigns.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import studio.zaldelio.vserversigns.model.ConnectionMode;
import studio.zaldelio.vserversigns.model.SignGroup;
import studio.zaldelio.vserversigns.model.SignRecord;

public final class SignRepository {

  private final JavaPlugin plugin;
  private final File signsFile;
  private final File groupsFile;

  public SignRepository(JavaPlugin plugin) {
    this.plugin = plugin;
    this.signsFile = new File(plugin.getDataFolder(), "signs.yml");
    this.groupsFile = new File(plugin.getDataFolder(), "groups.yml");
  }

  public Map<String, SignRecord> loadSigns() {
    Map<String, SignRecord> result = new LinkedHashMap<>();
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(signsFile);
    ConfigurationSection root = yaml.getConfigurationSection("signs");
    if (root == null) {
      return result;
    }
    // getKeys(false) lists only the direct children of signs, one per sign id.
    for (String id : root.getKeys(false)) {
      try {
        String path = "signs." + id + ".";
        // A missing or malformed world-uuid or an unknown mode name throws here, and only this
        // entry is skipped; absent coordinates read as 0, maintenance as false, and the optional
        // strings without a default as null.
        SignRecord sign = new SignRecord(
          id,
          UUID.fromString(yaml.getString(path + "world-uuid")),
          yaml.getString(path + "world", "world"),
          yaml.getInt(path + "x"),
          yaml.getInt(path + "y"),
          yaml.getInt(path + "z"),
          ConnectionMode.valueOf(yaml.getString(path + "mode", "DIRECT")),
          yaml.getString(path + "target", ""),
          yaml.getString(path + "group"),
          yaml.getBoolean(path + "maintenance"),
          yaml.getString(path + "backing-block-data", "minecraft:air"),
          yaml.getString(path + "display-name"),
          yaml.getString(path + "profile", "default"),
          yaml.getString(path + "permission"),
          yaml.getString(path + "pool"),
          yaml.getString(path + "fallback")
        );
        result.put(sign.id(), sign);
      } catch (RuntimeException exception) {
        plugin.getLogger().log(Level.WARNING, "Skipped invalid sign entry '" + id + "'.",
          exception);
      }
    }
    return result;
  }

  public Map<String, SignGroup> loadGroups() {
    Map<String, SignGroup> result = new LinkedHashMap<>();
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(groupsFile);
    ConfigurationSection root = yaml.getConfigurationSection("groups");
    if (root == null) {
      return result;
    }
    for (String name : root.getKeys(false)) {
      // Names keep their file case here, but saveGroups lowercases them, so a name with capitals
      // comes back lowercased after one save and reload.
      SignGroup group = new SignGroup(name, yaml.getBoolean("groups." + name + ".maintenance"));
      result.put(group.name(), group);
    }
    return result;
  }

  /**
   * synchronized so two saves on this repository cannot write at the same time; a null field is
   * left out of the YAML and loads back as null.
   */
  public synchronized void saveSigns(Map<String, SignRecord> signs) {
    YamlConfiguration yaml = new YamlConfiguration();
    for (SignRecord sign : signs.values()) {
      String path = "signs." + sign.id() + ".";
      yaml.set(path + "world-uuid", sign.worldId().toString());
      yaml.set(path + "world", sign.worldName());
      yaml.set(path + "x", sign.x());
      yaml.set(path + "y", sign.y());
      yaml.set(path + "z", sign.z());
      yaml.set(path + "mode", sign.mode().name());
      yaml.set(path + "target", sign.target());
      yaml.set(path + "group", sign.group());
      yaml.set(path + "maintenance", sign.maintenance());
      yaml.set(path + "backing-block-data", sign.backingBlockData());
      yaml.set(path + "display-name", sign.displayName());
      yaml.set(path + "profile", sign.profile());
      yaml.set(path + "permission", sign.permission());
      yaml.set(path + "pool", sign.pool());
      yaml.set(path + "fallback", sign.fallback());
    }
    save(yaml, signsFile);
  }

  public synchronized void saveGroups(Map<String, SignGroup> groups) {
    YamlConfiguration yaml = new YamlConfiguration();
    for (SignGroup group : groups.values()) {
      yaml.set("groups." + group.name().toLowerCase(Locale.ROOT) + ".maintenance",
        group.maintenance());
    }
    save(yaml, groupsFile);
  }

  /**
   * Any IOException, including a failed directory creation, is logged as SEVERE and not thrown, so
   * callers get no exception when a save fails.
   */
  private void save(YamlConfiguration yaml, File file) {
    try {
      if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
        throw new IOException("Could not create plugin data directory");
      }
      // The temporary file sits beside the target, so the move stays on one file system.
      File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
      yaml.save(temporary);
      try {
        Files.move(temporary.toPath(), file.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException exception) {
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException exception) {
      plugin.getLogger().log(Level.SEVERE, "Could not save " + file.getName() + '.', exception);
    }
  }
}
