// Stand-in server internals: the tick scheduler; sync tasks run on the main thread at their tick, async ones on a pool.
package io.github.jalvito.landward.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private long lastTick = System.nanoTime();
    private int nextId = 1;

    final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean sync;
        private long due;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long due, long period, boolean sync) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.sync = sync;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return plugin;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) {
                queue.remove(this);
            }
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable error) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + id, error);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        // A null or disabled plug-in gets IllegalStateException here, unlike Bukkit, which throws
        // IllegalArgumentException for a null plug-in and IllegalPluginAccessException for a
        // disabled one.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, runnable, tick + Math.max(1, delay), period <= 0 ? 0 : period, sync);
        queue.add(task);
        return task;
    }

    /**
     * One server tick: every task due now, in order; repeating tasks are put back for their next run. As on a
     * server running 20 ticks a second, a tick starts no sooner than 50 ms after the one before it, so work on
     * other threads has the time it would have.
     */
    public void tick() {
        long wait;
        while ((wait = lastTick + TimeUnit.MILLISECONDS.toNanos(50) - System.nanoTime()) > 0) {
            LockSupport.parkNanos(wait);
        }
        lastTick = System.nanoTime();
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            while (!queue.isEmpty() && queue.peek().due <= tick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                task.run();
            } else {
                async.execute(task::run);
            }
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.due = tick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    public synchronized long currentTick() {
        return tick;
    }

    public void shutdown() {
        synchronized (this) {
            queue.forEach(task -> task.cancelled = true);
            queue.clear();
        }
        async.shutdownNow();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    /** Starts at once on a worker thread. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task started;
        synchronized (this) {
            if (plugin == null || !plugin.isEnabled()) {
                throw new IllegalStateException("Plugin attempted to register task while disabled");
            }
            started = new Task(nextId++, plugin, task, tick, 0, false);
        }
        async.execute(() -> {
            if (!started.cancelled) {
                started.run();
            }
        });
        return started;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        // Only queued tasks are found, so a task started by runTaskAsynchronously, which never
        // enters the queue, is not marked cancelled by its id here, unlike Bukkit, where
        // cancelTask cancels any pending task by id.
        queue.removeIf(task -> {
            if (task.id == taskId) {
                task.cancelled = true;
                return true;
            }
            return false;
        });
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(task -> {
            if (task.plugin == plugin) {
                task.cancelled = true;
                return true;
            }
            return false;
        });
    }
}
