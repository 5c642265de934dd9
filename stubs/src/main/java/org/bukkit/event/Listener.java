// Stand-in for the Paper 1.21 API type org.bukkit.event.Listener (not Paper's code): only what the plug-in calls.
package org.bukkit.event;

/** Marker for classes with {@link EventHandler} methods. */
public interface Listener {
}
