// Stand-in for the Paper 1.21 API type org.bukkit.plugin.EventExecutor (not Paper's code): only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Calls a listener's handler for an event. */
@FunctionalInterface
public interface EventExecutor {
    /**
     * Declares Exception here, where Bukkit's EventExecutor declares EventException.
     */
    void execute(Listener listener, Event event) throws Exception;
}
