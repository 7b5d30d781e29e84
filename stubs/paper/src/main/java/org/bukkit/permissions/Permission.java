// Stand-in for Paper's org.bukkit.permissions.Permission: a permission declared in plugin.yml with its default.
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return defaultValue; }
}
