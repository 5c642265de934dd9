// Stand-in for the Paper 1.21 API type org.bukkit.event.EventPriority (not Paper's code): only what the plug-in calls.
package org.bukkit.event;

/** Handler order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, NORMAL, HIGHEST, MONITOR
}
