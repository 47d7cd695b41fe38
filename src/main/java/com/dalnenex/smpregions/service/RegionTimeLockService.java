/*
 * Enforces "time-lock" flag values in two ways. A world-wide lock comes from each world's
 * "__global__" region and is applied by setting the world's real time. A per-player lock comes
 * from the non-global regions at the player's location and is sent through the packet bridge, so
 * only that player sees it. start cancels any earlier worker, schedules the per-tick global task
 * and then refreshes every online player on that player's own entity thread. Local locks need the
 * bridge to be available; without it, refreshPlayer clears the bridge's state for the player.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.compat.time.TimePacketBridge;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class RegionTimeLockService {
    private final SMPRegions plugin;
    private final FoliaAPI foliaAPI;
    private final RegionManager regionManager;
    private final TimePacketBridge packetBridge;
    /**
     * Handle of the per-tick global enforcement task; null while stopped.
     */
    private TaskHandle globalWorker;

    public RegionTimeLockService(final SMPRegions plugin,
                                 final FoliaAPI foliaAPI,
                                 final RegionManager regionManager,
                                 final TimePacketBridge packetBridge) {
        this.plugin = plugin;
        this.foliaAPI = foliaAPI;
        this.regionManager = regionManager;
        this.packetBridge = packetBridge;
    }

    public void start() {
        // Cancelling first makes a repeated start replace the worker rather than leave two
        // enforcing tasks running.
        stop();
        this.globalWorker = foliaAPI.runGlobalRepeating(new Runnable() {
            @Override
            public void run() {
                enforceGlobalLocks();
            }
        }, 1L, 1L);
        refreshOnlinePlayers();
    }

    public void stop() {
        if (globalWorker != null) {
            globalWorker.cancel();
            globalWorker = null;
        }
    }

    public OptionalLong resolveGlobalTime(final World world) {
        if (world == null) {
            return OptionalLong.empty();
        }
        // The global lock is read only from the region with the fixed id "__global__" in this
        // world; a missing or disabled one means no lock.
        final RegionDefinition region = regionManager.find(world.getName(), "__global__");
        if (region == null || !region.enabled()) {
            return OptionalLong.empty();
        }
        final String raw = region.flags().getRaw("time-lock");
        // An empty result from TimeLockPolicy.parseTime means the world is not locked.
        return TimeLockPolicy.parseTime(raw);
    }

    public OptionalLong resolveLocalTime(final Location location) {
        if (location == null || location.getWorld() == null) {
            return OptionalLong.empty();
        }
        if (!packetBridge.isAvailable()) {
            return OptionalLong.empty();
        }
        final List<RegionDefinition> applicable = regionManager.applicable(location);
        // Global regions are excluded here, because their lock is applied to the real world time
        // by enforceGlobalLocks rather than by packets.
        final List<RegionDefinition> locals = localRegionsOnly(applicable);
        // Which local region's value wins when several apply is decided by
        // RegionManager.resolveRawFlag.
        final String raw = regionManager.resolveRawFlag(locals, "time-lock");
        return TimeLockPolicy.parseTime(raw);
    }

    /**
     * Returns only non-global regions from list.
     */
    public static List<RegionDefinition> localRegionsOnly(List<RegionDefinition> applicable) {
        // Builds a new list in input order; a null input gives an empty list and null entries are
        // skipped.
        final List<RegionDefinition> locals = new ArrayList<>();
        if (applicable == null) {
            return locals;
        }
        for (RegionDefinition region : applicable) {
            if (region == null || region.isGlobal()) {
                continue;
            }
            locals.add(region);
        }
        return locals;
    }

    public void refreshPlayer(final Player player, final Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return;
        }
        if (!packetBridge.isAvailable()) {
            packetBridge.clear(player.getUniqueId());
            return;
        }
        // With no local lock, the world's actual time is sent back, replacing a locked time sent
        // earlier to this player.
        final OptionalLong localLock = resolveLocalTime(location);
        if (localLock.isPresent()) {
            packetBridge.applyLockedTime(player, localLock.getAsLong());
        } else {
            packetBridge.restoreWorldTime(player);
        }
    }

    public void refreshPlayerLater(final Player player) {
        // Runs one tick later on the player's entity scheduler and reads the location at that
        // point, not at call time; the second runnable given to runEntityLater only clears the
        // player's bridge state.
        foliaAPI.runEntityLater(player, new Runnable() {
            @Override
            public void run() {
                refreshPlayer(player, player.getLocation());
            }
        }, new Runnable() {
            @Override
            public void run() {
                clearPlayer(player.getUniqueId());
            }
        }, 1L);
    }

    public void refreshOnlinePlayers() {
        // The player list is read on the global scheduler, and each refresh then moves to that
        // player's own entity thread.
        foliaAPI.runGlobal(new Runnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    foliaAPI.runEntity(player, new Runnable() {
                        @Override
                        public void run() {
                            refreshPlayer(player, player.getLocation());
                        }
                    });
                }
            }
        });
    }

    public void clearPlayer(final UUID playerId) {
        packetBridge.clear(playerId);
    }

    public boolean isLocalSimulationAvailable() {
        return packetBridge.isAvailable();
    }

    private void enforceGlobalLocks() {
        for (World world : Bukkit.getWorlds()) {
            final OptionalLong lock = resolveGlobalTime(world);
            // Writes only when the time differs; because the task runs every tick, the world's
            // time stays at the lock value.
            if (lock.isPresent() && world.getTime() != lock.getAsLong()) {
                world.setTime(lock.getAsLong());
            }
        }
    }
}
