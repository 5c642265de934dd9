// Stand-in for the Paper 1.21 API type org.bukkit.plugin.ServicesManager (not Paper's code): only what the plug-in calls.
package org.bukkit.plugin;

/** Services that plug-ins provide to each other. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** The highest-priority provider of the service, or null. */
    <T> T load(Class<T> service);
}
