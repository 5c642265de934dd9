// Stand-in for the Paper 1.21 API type io.papermc.paper.threadedregions.scheduler.AsyncScheduler (not Paper's code): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks off the main thread. */
public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
