// Stand-in for the Paper 1.21 API type io.papermc.paper.threadedregions.scheduler.ScheduledTask (not Paper's code): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;


/** A scheduled task. */
public interface ScheduledTask {
    void cancel();
}
