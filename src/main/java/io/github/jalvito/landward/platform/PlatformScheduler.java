/*
 * Runs plugin work on the right thread for either a classic single-threaded server or Folia's
 * region threading, detected once at construction. Every scheduling method funnels into schedule,
 * which tracks a TaskRegistration in tasks until the task ends or is cancelled. Futures from chunk
 * work and teleports are tracked in futures, so close can cancel everything outstanding.
 * surfaceTeleport chains atChunk and teleport, loading the target chunk, computing a surface spot,
 * then returning to the player's thread to check authorization and move the player.
 */
package io.github.jalvito.landward.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlatformScheduler implements AutoCloseable {
    private final Plugin plugin;
    private final boolean folia;
    private final Set<TaskRegistration> tasks = ConcurrentHashMap.newKeySet();
    private final Set<CompletableFuture<?>> futures = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so a close on one thread is seen by tasks running on scheduler threads; nothing
     * sets it back to false.
     */
    private volatile boolean closed;

    public PlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
        boolean detected;
        try {
            // The presence of this class is the only test for Folia, and the result is fixed for
            // the scheduler's lifetime.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            detected = true;
        } catch (ClassNotFoundException error) {
            detected = false;
        }
        folia = detected;
    }

    public boolean folia() {
        return folia;
    }

    public boolean ownsBlock(Block block) {
        // On a classic server, owning means being on the main thread; on Folia, it means being the
        // region thread that owns the block's location.
        return !folia ? Bukkit.isPrimaryThread() : Folia.ownsBlock(block);
    }

    public boolean owns(Player player) {
        return !folia ? Bukkit.isPrimaryThread() : Folia.owns(player);
    }

    public void sender(CommandSender sender, Runnable action) {
        // Players use their own entity scheduler, so the action follows them across regions; other
        // senders use the global scheduler.
        if (sender instanceof Player player) {
            player(player, action);
        } else {
            global(action);
        }
    }

    public TaskRegistration global(Runnable action) {
        // The one-tick delay means even immediate work runs on a later tick, never inline in the
        // caller.
        return globalLater(action, 1);
    }

    public TaskRegistration globalLater(Runnable action, long delay) {
        return schedule(null, action, delay, 0);
    }

    public TaskRegistration globalRepeat(Runnable action, long delay, long period) {
        return schedule(null, action, delay, period);
    }

    public TaskRegistration player(Player player, Runnable action) {
        return playerLater(player, action, 1);
    }

    public TaskRegistration playerLater(Player player, Runnable action, long delay) {
        return schedule(player, action, delay, 0);
    }

    public TaskRegistration playerRepeat(Player player, Runnable action, long period) {
        return schedule(player, action, 1, period);
    }

    private TaskRegistration schedule(Player player, Runnable action, long delay, long period) {
        TaskRegistration registration = new TaskRegistration();
        // Adding before the closed check means a close that races with this call either finds the
        // registration in tasks and cancels it, or sets closed in time for this check to undo it.
        tasks.add(registration);
        if (closed) {
            registration.cancel();
            tasks.remove(registration);
            return registration;
        }
        Runnable runner = () -> {
            try {
                // The check repeats at run time, so a task cancelled or closed after scheduling,
                // or one whose player has gone offline, is skipped.
                if (!closed && !registration.cancelled() && (player == null || player.isOnline())) {
                    action.run();
                }
            } finally {
                // One-shot tasks drop their registration whether the action ran or was skipped;
                // repeating tasks stay tracked until cancelled.
                if (period == 0) {
                    tasks.remove(registration);
                }
            }
        };
        try {
            Runnable cancel;
            if (folia) {
                // This retired callback is the one Folia runs when the entity can no longer run
                // the task; here it marks the registration cancelled and stops tracking it.
                cancel = Folia.schedule(plugin, player, runner, () -> {
                    registration.cancel();
                    tasks.remove(registration);
                }, Math.max(1, delay), period);
            } else {
                BukkitTask task = period > 0
                        ? Bukkit.getScheduler().runTaskTimer(plugin, runner, Math.max(1, delay), period)
                        : Bukkit.getScheduler().runTaskLater(plugin, runner, Math.max(1, delay));
                cancel = task::cancel;
            }
            // If cancel already happened, for example through close, bind runs this canceller
            // right away, so the platform task is still stopped.
            registration.bind(() -> {
                cancel.run();
                tasks.remove(registration);
            });
            return registration;
        } catch (RuntimeException error) {
            tasks.remove(registration);
            throw error;
        }
    }

    /**
     * x and z are chunk coordinates. The future completes with the action's result or error from
     * the thread that owns that chunk; after close it comes back already cancelled by track.
     */
    public <T> CompletableFuture<T> atChunk(World world, int x, int z, Supplier<T> action) {
        CompletableFuture<T> future = track(new CompletableFuture<>());
        if (closed) {
            return future;
        }
        Runnable runner = () -> {
            if (closed || future.isDone()) {
                return;
            }
            try {
                future.complete(action.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        };
        try {
            if (folia) {
                Folia.atChunk(plugin, world, x, z, runner, future);
            } else {
                global(() -> {
                    if (closed || future.isDone()) {
                        return;
                    }
                    try {
                        // Since && binds tighter than ||, a chunk that is not loaded is loaded
                        // only if it was already generated, never created; otherwise the future
                        // fails.
                        if (world.isChunkLoaded(x, z)
                                || world.isChunkGenerated(x, z) && world.loadChunk(x, z, false)) {
                            runner.run();
                        } else {
                            future.completeExceptionally(new IllegalStateException("Destination chunk does not exist"));
                        }
                    } catch (RuntimeException error) {
                        future.completeExceptionally(error);
                    }
                });
            }
        } catch (RuntimeException error) {
            future.completeExceptionally(error);
        }
        return future;
    }

    public CompletableFuture<Boolean> teleport(Player player, Location location) {
        // Throws instead of switching threads, so callers must already run on the player's thread,
        // for instance inside player(...).
        if (!owns(player)) {
            throw new IllegalStateException("Teleport must start on the player's owner");
        }
        if (closed) {
            return CompletableFuture.completedFuture(false);
        }
        // A classic server teleports at once and returns a completed future; Folia's asynchronous
        // teleport is tracked so close can cancel it.
        return folia
                ? track(Folia.teleport(player, location))
                : CompletableFuture.completedFuture(player.teleport(location));
    }

    public void surfaceTeleport(
            Player player,
            World world,
            int x,
            int z,
            BooleanSupplier stillAuthorized,
            Consumer<Boolean> completed) {
        // Shifting block coordinates by 4 gives the chunk, for example -17 >> 4 = -2. The
        // destination is centred with +0.5 and placed one block above the highest block.
        atChunk(world, x >> 4, z >> 4,
                () -> new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5))
                .whenComplete((destination, error) -> player(player, () -> {
                    if (error == null && stillAuthorized.getAsBoolean()) {
                        teleport(player, destination).whenComplete((success, teleportError) -> player(player,
                                () -> completed.accept(teleportError == null && Boolean.TRUE.equals(success))));
                    } else {
                        completed.accept(false);
                    }
                }));
    }

    private <T> CompletableFuture<T> track(CompletableFuture<T> future) {
        futures.add(future);
        // Each future removes itself once done, so futures holds only pending ones.
        future.whenComplete((value, error) -> futures.remove(future));
        if (closed) {
            future.cancel(false);
        }
        return future;
    }

    @Override
    public void close() {
        closed = true;
        // Cancelling a bound registration runs its canceller, which also removes it; clear then
        // drops any that were not yet bound.
        tasks.forEach(TaskRegistration::cancel);
        tasks.clear();
        futures.forEach(future -> future.cancel(false));
        futures.clear();
        if (folia) {
            // On Folia, any global-region tasks the plugin still has are also cancelled in bulk.
            Folia.cancel(plugin);
        }
    }

    private static final class Folia {
        static boolean ownsBlock(Block block) {
            return Bukkit.isOwnedByCurrentRegion(block.getLocation());
        }

        static boolean owns(Player player) {
            return Bukkit.isOwnedByCurrentRegion(player);
        }

        static Runnable schedule(Plugin plugin, Player player, Runnable action, Runnable retired, long delay, long period) {
            ScheduledTask task;
            if (player != null) {
                task = period > 0
                        ? player.getScheduler().runAtFixedRate(plugin, ignored -> action.run(), retired, delay, period)
                        : player.getScheduler().runDelayed(plugin, ignored -> action.run(), retired, delay);
            } else {
                task = period > 0
                        ? Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, ignored -> action.run(), delay, period)
                        : Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> action.run(), delay);
            }
            // A null task means the entity scheduler refused it because the entity is gone;
            // running retired marks the registration cancelled, and a no-op canceller is returned.
            if (task == null) {
                retired.run();
                return () -> {
                };
            }
            return task::cancel;
        }

        static void atChunk(
                Plugin plugin,
                World world,
                int x,
                int z,
                Runnable action,
                CompletableFuture<?> future) {
            // With generate set to false, a chunk that was never generated comes back as null, and
            // the future fails instead of the chunk being created.
            world.getChunkAtAsync(x, z, false).whenComplete((chunk, error) -> {
                if (future.isDone()) {
                    return;
                }
                if (error != null) {
                    future.completeExceptionally(error);
                    return;
                }
                if (chunk == null) {
                    future.completeExceptionally(new IllegalStateException("Destination chunk does not exist"));
                    return;
                }
                try {
                    // The action then runs on the region thread that owns the chunk, not on the
                    // thread that finished the load.
                    Bukkit.getRegionScheduler().execute(plugin, world, x, z, action);
                } catch (RuntimeException failure) {
                    future.completeExceptionally(failure);
                }
            });
        }

        static CompletableFuture<Boolean> teleport(Player player, Location location) {
            return player.teleportAsync(location);
        }

        static void cancel(Plugin plugin) {
            Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        }
    }
}
