// Stand-in for the Paper 1.21 API type io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (not Paper's code): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region (the main thread here), tick-driven. */
public interface GlobalRegionScheduler {
    /** Runs the task on the next tick. */
    void execute(Plugin plugin, Runnable run);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks);
}
