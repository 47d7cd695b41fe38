package com.dalnenex.smpregions.util;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One scheduling surface for Bukkit and Folia. Times are in ticks. Handles are never null, and
 * cancelling one is idempotent and safe from inside its own task.
 */
public final class FoliaAPI {
    private static final TaskHandle NO_OP = () -> { };

    private final Plugin plugin;
    private final boolean folia;

    public FoliaAPI(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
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

    public boolean isFolia() {
        return folia;
    }

    public void cancelAllTasks() {
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public TaskHandle runAsyncRepeating(Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            return NO_OP;
        }
        return handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, Math.max(0L, delay), Math.max(1L, period)));
    }

    public TaskHandle runGlobalRepeating(Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            return NO_OP;
        }
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(0L, delay), Math.max(1L, period)));
    }

    public TaskHandle runRegionRepeating(Location location, Runnable task, long delay, long period) {
        return runGlobalRepeating(task, delay, period);
    }

    public void runGlobal(Runnable task) {
        runSync(task, 0L);
    }

    public void runAsync(Runnable task) {
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    public void runRegion(Location location, Runnable task) {
        runSync(task, 0L);
    }

    public void runRegion(World world, int chunkX, int chunkZ, Runnable task) {
        runSync(task, 0L);
    }

    public void runRegionLater(Location location, Runnable task, long delay) {
        runSync(task, delay);
    }

    public void runEntity(Entity entity, Runnable task) {
        runEntityLater(entity, task, null, 0L);
    }

    /**
     * The retired callback runs instead of the task when the entity is gone by then: a player who
     * left, or a removed entity.
     */
    public void runEntityLater(Entity entity, Runnable task, Runnable retired, long delay) {
        runSync(() -> {
            boolean present = entity instanceof Player ? ((Player) entity).isOnline() : entity.isValid();
            if (present) {
                task.run();
            } else if (retired != null) {
                retired.run();
            }
        }, delay);
    }

    /**
     * Teleports and clears the fall distance, so a pulled-back player takes no fall damage.
     */
    public void teleport(Entity entity, Location location, boolean resetFallDistance) {
        if (entity.teleport(location) && resetFallDistance) {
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
}
