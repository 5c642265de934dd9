// Stand-in for the Paper 1.21 API type org.bukkit.plugin.PluginManager (not Paper's code): only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Plug-ins, events and permissions of the server. */
public interface PluginManager {
    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    /** Registers the listener's public {@code @EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's handlers synchronously. */
    void callEvent(Event event);

    Permission getPermission(String name);

    void addPermission(Permission permission);

    void removePermission(Permission permission);
}
