package com.dalnenex.smpregions.util;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One scheduling surface for Bukkit and Folia. Times are in ticks. Handles are never null, and
 * cancelling one is idempotent and safe from inside its own task. The Folia schedulers are reached
 * by reflection, so this class loads on servers without them.
 */
public final class FoliaAPI {
    private static final TaskHandle NO_OP = () -> { };

    private final Plugin plugin;
    private final boolean folia;
    /** Null off Folia, and on Folia when the schedulers could not be reached. */
    private final FoliaSchedulers schedulers;
    /** Region and entity tasks, which their schedulers cannot cancel by plugin. */
    private final Set<Object> trackedTasks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FoliaAPI(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
        FoliaSchedulers resolved = null;
        if (folia) {
            try {
                resolved = new FoliaSchedulers(plugin);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                plugin.getLogger().warning("Folia schedulers unavailable (" + failure + "); scheduled work is skipped.");
            }
        }
        this.schedulers = resolved;
        plugin.getLogger().info(folia ? "Folia detected; using region schedulers." : "Using the Bukkit scheduler.");
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    /**
     * The Folia handles, looked up once from the server's and entities' scheduler getters.
     */
    private static final class FoliaSchedulers {
        private final Object global;
        private final Object region;
        private final Object async;
        private final Method globalExecute;
        private final Method globalRunAtFixedRate;
        private final Method globalCancelTasks;
        private final Method regionExecuteAt;
        private final Method regionExecuteChunk;
        private final Method regionRunDelayed;
        private final Method regionRunAtFixedRate;
        private final Method asyncRunNow;
        private final Method asyncRunAtFixedRate;
        private final Method asyncCancelTasks;
        private final Method entityGetScheduler;
        private final Method entityRunDelayed;
        private final Method teleportAsync;
        private final Method taskCancel;

        private FoliaSchedulers(Plugin plugin) throws ReflectiveOperationException {
            Object server = plugin.getServer();
            global = server.getClass().getMethod("getGlobalRegionScheduler").invoke(server);
            region = server.getClass().getMethod("getRegionScheduler").invoke(server);
            async = server.getClass().getMethod("getAsyncScheduler").invoke(server);
            Class<?> globalType = type("GlobalRegionScheduler");
            Class<?> regionType = type("RegionScheduler");
            Class<?> asyncType = type("AsyncScheduler");
            globalExecute = globalType.getMethod("execute", Plugin.class, Runnable.class);
            globalRunAtFixedRate = globalType.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            globalCancelTasks = globalType.getMethod("cancelTasks", Plugin.class);
            regionExecuteAt = regionType.getMethod("execute", Plugin.class, Location.class, Runnable.class);
            regionExecuteChunk = regionType.getMethod("execute", Plugin.class, World.class, int.class, int.class, Runnable.class);
            regionRunDelayed = regionType.getMethod("runDelayed", Plugin.class, Location.class, Consumer.class, long.class);
            regionRunAtFixedRate = regionType.getMethod("runAtFixedRate", Plugin.class, Location.class, Consumer.class,
                    long.class, long.class);
            asyncRunNow = asyncType.getMethod("runNow", Plugin.class, Consumer.class);
            asyncRunAtFixedRate = asyncType.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class,
                    TimeUnit.class);
            asyncCancelTasks = asyncType.getMethod("cancelTasks", Plugin.class);
            entityGetScheduler = Entity.class.getMethod("getScheduler");
            entityRunDelayed = type("EntityScheduler").getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class,
                    long.class);
            teleportAsync = Entity.class.getMethod("teleportAsync", Location.class);
            taskCancel = type("ScheduledTask").getMethod("cancel");
        }

        private static Class<?> type(String simpleName) throws ClassNotFoundException {
            return Class.forName("io.papermc.paper.threadedregions.scheduler." + simpleName);
        }
    }

    public boolean isFolia() {
        return folia;
    }

    public void cancelAllTasks() {
        if (!folia) {
            Bukkit.getScheduler().cancelTasks(plugin);
            return;
        }
        if (schedulers == null) {
            return;
        }
        invoke(schedulers.globalCancelTasks, schedulers.global, plugin);
        invoke(schedulers.asyncCancelTasks, schedulers.async, plugin);
        for (Object task : trackedTasks) {
            invoke(schedulers.taskCancel, task);
        }
        trackedTasks.clear();
    }

    public TaskHandle runAsyncRepeating(Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            return NO_OP;
        }
        if (folia) {
            // Folia's async scheduler counts wall-clock time, so ticks become 50 ms each.
            return schedulers == null ? NO_OP : handle(invoke(schedulers.asyncRunAtFixedRate, schedulers.async, plugin,
                    consumer(task), Math.max(1L, delay) * 50L, Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS), false);
        }
        return handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, Math.max(0L, delay), Math.max(1L, period)));
    }

    public TaskHandle runGlobalRepeating(Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            return NO_OP;
        }
        if (folia) {
            return schedulers == null ? NO_OP : handle(invoke(schedulers.globalRunAtFixedRate, schedulers.global, plugin,
                    consumer(task), Math.max(1L, delay), Math.max(1L, period)), false);
        }
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(0L, delay), Math.max(1L, period)));
    }

    public TaskHandle runRegionRepeating(Location location, Runnable task, long delay, long period) {
        if (!folia) {
            return runGlobalRepeating(task, delay, period);
        }
        if (!plugin.isEnabled() || schedulers == null) {
            return NO_OP;
        }
        return handle(invoke(schedulers.regionRunAtFixedRate, schedulers.region, plugin, location, consumer(task),
                Math.max(1L, delay), Math.max(1L, period)), true);
    }

    public void runGlobal(Runnable task) {
        if (!folia) {
            runSync(task, 0L);
        } else if (plugin.isEnabled() && schedulers != null) {
            invoke(schedulers.globalExecute, schedulers.global, plugin, task);
        }
    }

    public void runAsync(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (!folia) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        } else if (schedulers != null) {
            invoke(schedulers.asyncRunNow, schedulers.async, plugin, consumer(task));
        }
    }

    public void runRegion(Location location, Runnable task) {
        if (!folia) {
            runSync(task, 0L);
        } else if (plugin.isEnabled() && schedulers != null) {
            invoke(schedulers.regionExecuteAt, schedulers.region, plugin, location, task);
        }
    }

    public void runRegion(World world, int chunkX, int chunkZ, Runnable task) {
        if (!folia) {
            runSync(task, 0L);
        } else if (plugin.isEnabled() && schedulers != null) {
            invoke(schedulers.regionExecuteChunk, schedulers.region, plugin, world, chunkX, chunkZ, task);
        }
    }

    public void runRegionLater(Location location, Runnable task, long delay) {
        if (!folia) {
            runSync(task, delay);
        } else if (plugin.isEnabled() && schedulers != null) {
            handle(invoke(schedulers.regionRunDelayed, schedulers.region, plugin, location, oneShot(task),
                    Math.max(1L, delay)), true);
        }
    }

    public void runEntity(Entity entity, Runnable task) {
        runEntityLater(entity, task, null, 0L);
    }

    /**
     * The retired callback runs instead of the task when the entity is gone by then: a player who
     * left, or a removed entity.
     */
    public void runEntityLater(Entity entity, Runnable task, Runnable retired, long delay) {
        if (!folia) {
            runSync(() -> {
                boolean present = entity instanceof Player ? ((Player) entity).isOnline() : entity.isValid();
                if (present) {
                    task.run();
                } else if (retired != null) {
                    retired.run();
                }
            }, delay);
            return;
        }
        if (!plugin.isEnabled() || schedulers == null) {
            return;
        }
        Object[] scheduled = new Object[1];
        Runnable retire = () -> {
            // Nothing was tracked when Folia refused the task, and the concurrent set takes no null.
            if (scheduled[0] != null) {
                trackedTasks.remove(scheduled[0]);
            }
            if (retired != null) {
                retired.run();
            }
        };
        scheduled[0] = invoke(schedulers.entityRunDelayed, invoke(schedulers.entityGetScheduler, entity), plugin,
                oneShot(task), retire, Math.max(1L, delay));
        // Folia refuses a task for an entity that is already gone; it is retired at once.
        if (scheduled[0] == null) {
            retire.run();
        }
        handle(scheduled[0], true);
    }

    /**
     * Teleports and clears the fall distance, so a pulled-back player takes no fall damage. On
     * Folia the teleport is asynchronous, as that runtime requires.
     */
    public void teleport(Entity entity, Location location, boolean resetFallDistance) {
        if (folia) {
            if (schedulers != null) {
                invoke(schedulers.teleportAsync, entity, location);
            }
        } else if (!entity.teleport(location)) {
            return;
        }
        if (resetFallDistance) {
            entity.setFallDistance(0F);
        }
    }

    /**
     * While disabling, Bukkit refuses new tasks; one-shots then run inline on the primary thread
     * and are dropped elsewhere.
     */
    private void runSync(Runnable task, long delay) {
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(0L, delay));
        } else if (Bukkit.isPrimaryThread()) {
            task.run();
        }
    }

    private static TaskHandle handle(BukkitTask task) {
        return task::cancel;
    }

    /**
     * Region and entity tasks are remembered until they are cancelled, so cancelAllTasks can reach
     * them.
     */
    private TaskHandle handle(Object scheduledTask, boolean track) {
        if (scheduledTask == null) {
            return NO_OP;
        }
        if (track) {
            trackedTasks.add(scheduledTask);
        }
        return () -> {
            trackedTasks.remove(scheduledTask);
            invoke(schedulers.taskCancel, scheduledTask);
        };
    }

    private static Consumer<Object> consumer(Runnable task) {
        return ignored -> task.run();
    }

    /**
     * A tracked task that runs once forgets itself first.
     */
    private Consumer<Object> oneShot(Runnable task) {
        return scheduledTask -> {
            trackedTasks.remove(scheduledTask);
            task.run();
        };
    }

    /**
     * Returns null on any failure, including a scheduler that refuses the task.
     */
    private Object invoke(Method method, Object target, Object... arguments) {
        if (method == null || target == null) {
            return null;
        }
        try {
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            plugin.getLogger().fine("Folia scheduling failed: " + failure);
            return null;
        }
    }
}
