// Stand-in for the Paper 1.21 API type org.bukkit.plugin.ServicePriority (not Paper's code): only what the plug-in calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
