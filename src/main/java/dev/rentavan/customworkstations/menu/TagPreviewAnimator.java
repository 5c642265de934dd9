/*
 * Runs one repeating global task that advances a shared frame counter and, for each open session
 * with tag previews, schedules a per-player redraw. start, updateInterval and stop are
 * synchronized and change the task, interval and generation together. Every scheduled tick and
 * redraw carries the generation it was created under. It does nothing once running is false or the
 * generation has moved on. An old task that is still firing, or whose cancel failed, therefore
 * falls silent without relying on cancellation.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.platform.PlatformScheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Owns the global task that advances the tag-preview frame of open workstation sessions.
 */
final class TagPreviewAnimator {

    private final WorkstationSessionManager sessions;
    private final MenuRenderer renderer;
    private final PlatformScheduler scheduler;
    private final Logger logger;

    private ScheduledTask task;
    private volatile boolean running;
    /**
     * Bumped on every start, interval change and stop; volatile because ticks and redraws read it
     * outside the lock.
     */
    private volatile long generation;
    private long intervalTicks;
    /**
     * Only tick touches this, so it rises once per global tick that passes the generation check.
     */
    private long frame;

    TagPreviewAnimator(
            WorkstationSessionManager sessions,
            MenuRenderer renderer,
            PlatformScheduler scheduler,
            Logger logger) {
        this.sessions = sessions;
        this.renderer = renderer;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    synchronized void start(long newIntervalTicks) {
        // A second start while a task exists is ignored, even if it asks for a different interval.
        if (task != null) {
            return;
        }
        requireInterval(newIntervalTicks);
        long newGeneration = generation + 1L;
        // Scheduling happens before any field changes, so if it throws the animator stays stopped.
        task = schedule(newIntervalTicks, newGeneration);
        this.intervalTicks = newIntervalTicks;
        generation = newGeneration;
        running = true;
    }

    synchronized boolean updateInterval(long newIntervalTicks) {
        requireInterval(newIntervalTicks);
        // While stopped, only the interval is stored and nothing is scheduled.
        if (task == null) {
            this.intervalTicks = newIntervalTicks;
            return true;
        }
        if (intervalTicks == newIntervalTicks) {
            return true;
        }

        long newGeneration = generation + 1L;
        ScheduledTask replacement;
        try {
            // The replacement is scheduled first, so a failure leaves the running task and its
            // interval in place.
            replacement = schedule(newIntervalTicks, newGeneration);
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.SEVERE,
                    "Could not apply tag-preview interval " + newIntervalTicks
                            + " ticks. The previous interval remains active.",
                    exception);
            return false;
        }

        ScheduledTask previous = task;
        task = replacement;
        this.intervalTicks = newIntervalTicks;
        generation = newGeneration;
        running = true;
        // The old task is cancelled last; even if cancelling fails, its ticks see a stale
        // generation and return.
        cancel(previous);
        return true;
    }

    synchronized void stop() {
        if (task == null) {
            return;
        }
        running = false;
        generation++;
        ScheduledTask previous = this.task;
        this.task = null;
        cancel(previous);
    }

    private ScheduledTask schedule(long newIntervalTicks, long newGeneration) {
        return Objects.requireNonNull(
                scheduler.globalRepeating(
                        () -> tick(newGeneration),
                        newIntervalTicks,
                        newIntervalTicks),
                "Global scheduler returned no tag-preview task");
    }

    private void tick(long taskGeneration) {
        if (!running || generation != taskGeneration) {
            return;
        }
        long currentFrame = ++frame;
        for (WorkstationSession session : sessions.snapshot()) {
            // Rechecked for each session because stop or an interval change can happen on another
            // thread during the loop.
            if (!running || generation != taskGeneration) {
                return;
            }
            if (!session.isOpen() || !session.hasTagPreviews()) {
                continue;
            }
            // Sessions whose player is not online are skipped.
            Player player = Bukkit.getPlayer(session.playerId());
            if (player == null) {
                continue;
            }
            try {
                // The redraw is handed to the player's scheduler; a failure for one player is
                // logged and the loop goes on.
                scheduler.player(player, () -> animate(player, session, currentFrame, taskGeneration));
            } catch (RuntimeException | LinkageError exception) {
                logger.log(
                        Level.WARNING,
                        "Could not schedule ingredient tag animation for " + player.getName()
                                + '.',
                        exception);
            }
        }
    }

    private void animate(
            Player player,
            WorkstationSession session,
            long currentFrame,
            long taskGeneration) {
        // Everything is checked again because the redraw runs later. The session may have been
        // removed, closed or lost its previews, or the player may now view a different top
        // inventory, which is compared by identity.
        if (!running || generation != taskGeneration
                || !sessions.owns(session)
                || !session.isOpen()
                || !session.hasTagPreviews()
                || player.getOpenInventory().getTopInventory() != session.inventory()) {
            return;
        }
        renderer.animateTagPreviews(session, currentFrame);
    }

    private void requireInterval(long interval) {
        if (interval < 1L) {
            throw new IllegalArgumentException("Tag-preview interval must be positive");
        }
    }

    private void cancel(ScheduledTask scheduled) {
        try {
            // Cancel failures are only logged, so the new state the caller already set stays in
            // effect.
            scheduled.cancel();
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.WARNING,
                    "Could not cancel an obsolete tag-preview task.",
                    exception);
        }
    }
}
