// Stand-in for the Bukkit API: sync tasks run when the server ticks, on the ticking thread; async
// tasks are handed to a thread pool (delayed ones when their tick comes). As in Bukkit, a disabled
// plugin may not schedule.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * In Bukkit, BukkitScheduler is an interface that the server implements, but here it is a class.
 * Many of the interface's methods, such as callSyncMethod and the Consumer overloads, are absent
 * here.
 */
public class BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger runningAsync = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;
    private volatile boolean folia;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private final boolean foliaTask;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable runnable, boolean async, long delay, long period, boolean foliaTask) {
            this.foliaTask = foliaTask;
            this.owner = owner;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.nextRun = currentTick + Math.max(1L, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return !async;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable failure) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", failure);
            }
        }
    }

    /** Stand-in only: on Folia the Bukkit scheduler is not supported, as on the real server. */
    public void setFolia(boolean folia) {
        this.folia = folia;
    }

    /** Stand-in only: a task of the Folia scheduler stand-ins, on the same tick loop. */
    public BukkitTask foliaTask(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        Task task = new Task(plugin, runnable, async, delay, period, true);
        tasks.add(task);
        return task;
    }

    /** Stand-in only: cancels the plugin's sync or async Folia tasks. */
    public void cancelFoliaTasks(Plugin plugin, boolean async) {
        for (Task task : tasks) {
            if (task.owner == plugin && task.foliaTask && task.async == async) {
                task.cancel();
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        if (folia) {
            throw new UnsupportedOperationException("The Bukkit scheduler is not supported on Folia");
        }
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here rather than IllegalStateException,
            // and it refuses a null plugin or task with IllegalArgumentException. In this stub, a
            // null plugin fails with a NullPointerException, and a null task is accepted and only
            // fails when it runs.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, async, delay, period, false);
        if (async && delay <= 0 && period < 0) {
            submit(task);
        } else {
            tasks.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        runningAsync.incrementAndGet();
        pool.execute(() -> {
            try {
                task.run();
            } finally {
                runningAsync.decrementAndGet();
            }
        });
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, Math.max(1L, delay), -1L);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    public void cancelTasks(Plugin plugin) {
        if (folia) {
            throw new UnsupportedOperationException("The Bukkit scheduler is not supported on Folia");
        }
        cancelAll(plugin);
    }

    /** Stand-in only: drops every task of the plugin, as a crash or a disable does. */
    public void cancelAll(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /** Stand-in only: advances one tick and runs what is due. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period < 0) {
                tasks.remove(task);
            } else {
                task.nextRun = currentTick + task.period;
            }
            if (task.async) {
                submit(task);
            } else {
                task.run();
            }
        }
    }

    public long currentTick() {
        return currentTick;
    }

    /** Stand-in only: waits up to the given milliseconds for running async tasks to finish. */
    public void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (runningAsync.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
