// Stand-in for the Paper 1.21 API type org.bukkit.permissions.Permission (not Paper's code): only what the plug-in calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A permission node: description, default and children (child node to granted value). */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, Map.of());
    }

    public Permission(String name, String description, PermissionDefault defaultValue,
            Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
        this.children = new LinkedHashMap<>(children);
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Mutable children map. */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "Permission(" + name + ", " + defaultValue + ")";
    }
}
