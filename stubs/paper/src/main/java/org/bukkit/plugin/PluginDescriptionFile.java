// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: a plugin.yml read with SnakeYAML.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile extends PluginMeta {
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(Reader reader) { this(asMap(new Yaml().load(reader))); }

    /**
     * Missing keys throw IllegalArgumentException here, where Paper throws
     * InvalidDescriptionException, and the name is not checked against the characters Paper
     * allows.
     */
    private PluginDescriptionFile(Map<?, ?> yaml) {
        super(required(yaml, "name"), required(yaml, "version"));
        this.main = required(yaml, "main");
        this.depend = strings(yaml.get("depend"));
        this.softDepend = strings(yaml.get("softdepend"));
        asMap(yaml.get("commands")).forEach((name, values) -> {
            Map<String, Object> command = new LinkedHashMap<>();
            asMap(values).forEach((key, value) -> command.put(String.valueOf(key), value));
            commands.put(String.valueOf(name), command);
        });
        asMap(yaml.get("permissions")).forEach((name, values) -> {
            Object declared = asMap(values).get("default");
            PermissionDefault value = declared == null ? null : PermissionDefault.getByName(declared.toString());
            // An unknown default falls back to OP here, where Paper rejects it; the top-level
            // default-permission key is not read.
            permissions.add(new Permission(name.toString().toLowerCase(Locale.ROOT), value == null ? PermissionDefault.OP : value));
        });
    }

    public String getMain() { return main; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }

    public String getFullName() { return getName() + " v" + getVersion(); }

    private static Map<?, ?> asMap(Object value) { return value instanceof Map<?, ?> map ? map : Map.of(); }

    private static String required(Map<?, ?> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    static List<String> strings(Object value) {
        if (value == null) {
            return List.of();
        }
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(value.toString());
    }
}
