// Stand-in for Bukkit's MemorySection: a section held in memory; the root also holds the defaults.
// Values are plain objects or nested MemorySections; a path's parts are keys of nested sections.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.ConfigurationSection;

class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    ConfigurationSection defaults;

    MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(values, "", deep);
        return values;
    }

    private void collect(Map<String, Object> into, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            into.put(prefix + key, value);
            if (deep && value instanceof MemorySection section) {
                section.collect(into, prefix + key + ".", true);
            }
        });
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults is returned as that defaults section itself, so
        // writes to it change the defaults. Bukkit instead creates an empty section at the path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return text(get(path));
    }

    @Override
    public String getString(String path, String def) {
        // Sections, lists and maps give def here, where Bukkit returns their toString().
        String text = text(raw(path));
        return text == null ? def : text;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return raw(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return raw(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return raw(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return raw(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return raw(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                String text = text(element);
                if (text != null) {
                    strings.add(text);
                }
            }
        }
        return strings;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isSet(String path) {
        // A value found only in the defaults counts as set here, unlike Bukkit, where isSet
        // ignores defaults unless copyDefaults is on.
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = raw(path);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(absolute(path));
        }
        return value;
    }

    @Override
    public void set(String path, Object value) {
        // The values are read before createSection replaces the node, so a section can be copied into itself.
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> values = section.getValues(false);
            fill(createSection(path), values);
        } else if (value instanceof Map<?, ?> plain) {
            Map<?, ?> values = new LinkedHashMap<>(plain);
            fill(createSection(path), values);
        } else if (value == null) {
            MemorySection parent = parent(path, false);
            if (parent != null) {
                parent.map.remove(lastKey(path));
            }
        } else {
            parent(path, true).map.put(lastKey(path), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = parent(path, true);
        MemorySection section = new MemorySection(root, parent.absolute(lastKey(path)));
        parent.map.put(lastKey(path), section);
        return section;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new MemorySection();
        }
        root.defaults.set(absolute(path), value);
    }

    Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((key, value) -> plain.put(key, value instanceof MemorySection section ? section.toPlainMap() : value));
        return plain;
    }

    static void fill(ConfigurationSection target, Map<?, ?> values) {
        values.forEach((key, value) -> target.set(String.valueOf(key), value));
    }

    private static String text(Object value) {
        if (value == null || value instanceof ConfigurationSection || value instanceof Collection || value instanceof Map) {
            return null;
        }
        return String.valueOf(value);
    }

    Object raw(String path) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection parent = parent(path, false);
        return parent == null ? null : parent.map.get(lastKey(path));
    }

    private MemorySection parent(String path, boolean create) {
        // The separator here is always '.', where Bukkit takes it from the root configuration's
        // options.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(root, section.absolute(parts[i]));
                section.map.put(parts[i], child);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }
}
