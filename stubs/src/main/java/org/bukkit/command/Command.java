// Stand-in for the Paper 1.21 API type org.bukkit.command.Command (not Paper's code): only what the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command with aliases, description, usage and an optional permission. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage = "";
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
