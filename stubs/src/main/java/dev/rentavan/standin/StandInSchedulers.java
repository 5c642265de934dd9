// Part of the stand-in server (not Paper's code): Folia-style global, entity and async schedulers driven by the stand-in
// server's ticks. Main-thread tasks wait in a queue until their tick; async tasks run on one background thread, and
// each tick waits for them so that what they scheduled runs before the tick ends (deterministic output).
package dev.rentavan.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class StandInSchedulers {
    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Entity entity;
        final Runnable retired;
        final long period;
        final long order;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.due = due;
            this.period = period;
            this.order = ++sequence;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final StandInServer server;
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> queue = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private long tick;
    private long sequence;

    private final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        @Override
        public void execute(Plugin plugin, Runnable run) {
            schedule(plugin, task -> run.run(), null, null, 1, 0);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            // A delay below one tick is raised to one by schedule, whereas Paper's global region
            // scheduler throws IllegalArgumentException for a delay of zero or less.
            return schedule(plugin, task, null, null, delayTicks, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                long periodTicks) {
            // An initial delay or period below one tick is clamped to one here (the delay inside
            // schedule), where Paper's global region scheduler throws IllegalArgumentException
            // instead.
            return schedule(plugin, task, null, null, initialDelayTicks, Math.max(1, periodTicks));
        }
    };

    private final AsyncScheduler async = new AsyncScheduler() {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
            requireEnabled(plugin);
            synchronized (StandInSchedulers.this) {
                Task task = new Task(plugin, body, null, null, tick, 0);
                running.add(asyncThread.submit(() -> {
                    if (!task.cancelled) {
                        runSafely(task, () -> body.accept(task));
                    }
                }));
                return task;
            }
        }
    };

    StandInSchedulers(StandInServer server) {
        this.server = server;
    }

    GlobalRegionScheduler global() {
        return global;
    }

    AsyncScheduler async() {
        return async;
    }

    /** Runs the task after {@code delay} ticks while the entity exists, else {@code retired}; false if it is gone. */
    EntityScheduler entity(Entity entity) {
        return (plugin, run, retired, delay) -> {
            if (!exists(entity)) {
                return false;
            }
            schedule(plugin, task -> run.run(), entity, retired, delay, 0);
            return true;
        };
    }

    synchronized long currentTick() {
        return tick;
    }

    /**
     * Queues a main-thread task {@code delay} (at least 1) ticks ahead; scheduled from another thread (an async task)
     * one tick earlier, so that it still runs in the tick that waits for that thread.
     */
    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long delay,
            long period) {
        requireEnabled(plugin);
        boolean mainThread = server.isPrimaryThread();
        synchronized (this) {
            Task task = new Task(plugin, body, entity, retired, tick + Math.max(1, delay) - (mainThread ? 0 : 1),
                    period);
            queue.add(task);
            return task;
        }
    }

    private static void requireEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException here, whereas Paper's schedulers
            // throw IllegalPluginAccessException with this message.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    private static boolean exists(Entity entity) {
        return entity instanceof Player player ? player.isOnline() : entity.isValid();
    }

    /** One tick: the clock advances, then the due tasks run, as long as async tasks keep scheduling more. */
    void tick() {
        synchronized (this) {
            tick++;
        }
        for (int round = 0; round < 1000; round++) {
            boolean waited = awaitAsync();
            if (!runDue() && !waited) {
                return;
            }
        }
    }

    private boolean runDue() {
        List<Task> due;
        synchronized (this) {
            due = queue.stream().filter(task -> task.due <= tick)
                    .sorted(Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.order))
                    .toList();
            queue.removeAll(due);
        }
        for (Task task : due) {
            if (task.cancelled || !task.plugin.isEnabled()) {
                continue;
            }
            if (task.entity != null && !exists(task.entity)) {
                task.cancelled = true;
                if (task.retired != null) {
                    runSafely(task, task.retired);
                }
                continue;
            }
            runSafely(task, () -> task.body.accept(task));
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.due = tick + task.period;
                    queue.add(task);
                }
            }
        }
        return !due.isEmpty();
    }

    private boolean awaitAsync() {
        boolean waited = false;
        while (true) {
            Future<?> next;
            synchronized (this) {
                if (running.isEmpty()) {
                    return waited;
                }
                next = running.remove(0);
            }
            waited = true;
            try {
                next.get(30, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                server.getLogger().warning("An async task is still running after 30 s; not waiting for it");
            } catch (Exception e) {
                server.getLogger().log(Level.WARNING, "Async task failed", e);
            }
        }
    }

    private void runSafely(Task task, Runnable body) {
        try {
            body.run();
        } catch (Throwable e) {
            server.getLogger().log(Level.WARNING, "Task #" + task.order + " of " + task.plugin.getName()
                    + " generated an exception", e);
        }
    }

    /** Cancels the plug-in's queued tasks (its plug-in was disabled). */
    synchronized void cancel(Plugin plugin) {
        queue.removeIf(task -> {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
            return task.cancelled;
        });
    }

    void shutdown() {
        awaitAsync();
        asyncThread.shutdown();
    }
}
