/*
 * Wraps Paper's region-aware schedulers so work can run on a player's own scheduler, on the global
 * region, repeatedly on the global region, or asynchronously, always registered under the plugin
 * given at construction.
 */
package dev.rentavan.customworkstations.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlatformScheduler {

    private final Plugin plugin;

    public PlatformScheduler(final Plugin plugin) {
        this.plugin = plugin;
    }

    public boolean player(final Player player, final Runnable task) {
        return this.player(player, task, null);
    }

    /**
     * Paper's entity scheduler runs the task one tick later, or runs retired instead if the player
     * is removed first; a false return means the task could not be scheduled.
     */
    public boolean player(final Player player, final Runnable task, final Runnable retired) {
        return player.getScheduler().execute(this.plugin, task, retired, 1L);
    }

    public void global(final Runnable task) {
        this.plugin.getServer().getGlobalRegionScheduler().execute(this.plugin, task);
    }

    public void async(final Runnable task) {
        this.plugin.getServer().getAsyncScheduler().runNow(this.plugin, (scheduledTask) -> task.run());
    }

    /**
     * The returned task lets the caller cancel the repetition; both times are in ticks.
     */
    public ScheduledTask globalRepeating(final Runnable task, final long initialDelay, final long period) {
        return this.plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(this.plugin, (ignored) -> task.run(), initialDelay, period);
    }
}
