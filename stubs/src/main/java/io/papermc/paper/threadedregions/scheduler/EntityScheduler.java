// Stand-in for the Paper 1.21 API type io.papermc.paper.threadedregions.scheduler.EntityScheduler (not Paper's code): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks for one entity. */
public interface EntityScheduler {
    /**
     * Runs {@code run} after {@code delay} ticks while the entity is valid, else {@code retired};
     * false when the entity is already gone.
     */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
