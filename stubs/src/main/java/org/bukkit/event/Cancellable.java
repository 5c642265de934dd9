// Stand-in for the Paper 1.21 API type org.bukkit.event.Cancellable (not Paper's code): only what the plug-in calls.
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
