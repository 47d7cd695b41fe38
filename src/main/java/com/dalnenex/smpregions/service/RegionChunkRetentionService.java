/*
 * Keeps plugin chunk tickets on the chunks that enabled, non-global regions need under their
 * chunk-unload flag, for chunk-unload retention. A repeating global task compares the region
 * manager's revision each tick. When the revision changes, it recomputes the desired chunk set
 * through the retention policy. Each difference from the set of ticketed chunks becomes a task on
 * that chunk's own region thread, which adds or removes one ticket and then rechecks the desired
 * set. Pending-add and pending-remove sets allow one queued task per chunk and direction, and stop
 * cancels the loop and drops the tickets of every loaded world.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.compat.chunk.ChunkTicketBridge;
import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.ChunkCoordinate;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class RegionChunkRetentionService {
    /**
     * The loop checks every tick, starting one tick after start. This stays cheap because
     * reconcileIfChanged returns at once when the revision has not moved.
     */
    private static final long RECONCILE_DELAY_TICKS = 1L;
    private static final long RECONCILE_PERIOD_TICKS = 1L;

    private final SMPRegions plugin;
    private final FoliaAPI foliaAPI;
    /**
     * Volatile so the reconcile task sees a swap made by replaceRegionManager from another thread.
     */
    private volatile RegionManager regionManager;
    private final ChunkTicketBridge ticketBridge;
    private final ChunkRetentionPolicy policy;
    /**
     * Target set from the latest reconcile. Queued region tasks read it when they run, so a task
     * queued for an outdated decision does nothing.
     */
    private final Set<ChunkCoordinate> desired = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Chunks whose ticket was added and not yet removed; a key enters only after addTicket returns
     * without throwing.
     */
    private final Set<ChunkCoordinate> active = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys that already have a queued add (or, in the next set, a queued remove); Set.add
     * returning false is how the schedulers skip a duplicate task.
     */
    private final Set<ChunkCoordinate> pendingAdds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<ChunkCoordinate> pendingRemoves = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Long.MIN_VALUE acts as "never seen", so the next check reconciles whatever other revision
     * the manager reports.
     */
    private volatile long observedRevision = Long.MIN_VALUE;
    /**
     * Null until start succeeds and again after stop; stays null when the ticket bridge is
     * unavailable.
     */
    private TaskHandle reconcileTask;

    public RegionChunkRetentionService(SMPRegions plugin, FoliaAPI foliaAPI, RegionManager regionManager,
            ChunkTicketBridge ticketBridge, ChunkRetentionPolicy policy) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.foliaAPI = Objects.requireNonNull(foliaAPI, "foliaAPI");
        this.regionManager = Objects.requireNonNull(regionManager, "regionManager");
        this.ticketBridge = Objects.requireNonNull(ticketBridge, "ticketBridge");
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /**
     * Without native tickets no loop is scheduled, so no ticket is ever added by this service.
     */
    public void start() {
        if (!this.ticketBridge.isAvailable()) {
            this.plugin.getLogger().warning(
                    "Native plugin chunk tickets are unavailable; chunk-unload retention is disabled on this runtime.");
            return;
        }
        // Resetting makes the first tick reconcile even if the manager reports the same revision
        // it had before an earlier stop.
        this.observedRevision = Long.MIN_VALUE;
        this.reconcileTask = this.foliaAPI.runGlobalRepeating(new Runnable() {
            @Override
            public void run() {
                reconcileIfChanged();
            }
        }, RECONCILE_DELAY_TICKS, RECONCILE_PERIOD_TICKS);
    }

    public void replaceRegionManager(RegionManager next) {
        if (next == null) throw new IllegalArgumentException("next");
        this.regionManager = next;
        this.observedRevision = Long.MIN_VALUE; // force reconcile against the new manager
    }

    private void reconcileIfChanged() {
        // The volatile field is read once so the revision and the reconcile both use the same
        // manager, even if it is replaced during the call.
        RegionManager manager = this.regionManager;
        long revision = manager.revision();
        if (revision == this.observedRevision) {
            return;
        }
        this.observedRevision = revision;
        reconcileNow(manager);
    }

    public void reconcileWorld(String worldName) {
        if (!this.ticketBridge.isAvailable()) {
            return;
        }
        if (worldName == null || worldName.trim().isEmpty()) {
            return;
        }
        // The world name only gates the call: null or blank does nothing, and the queued pass
        // reconciles the regions of every world.
        this.observedRevision = Long.MIN_VALUE; // force the next reconcile to run regardless of revision
        this.foliaAPI.runGlobal(new Runnable() {
            @Override
            public void run() {
                reconcileIfChanged();
            }
        });
    }

    /**
     * Recomputes the whole target set rather than diffing single regions. Each enabled non-global
     * region's chunk-unload state, resolved for that region alone, goes to the policy, and the
     * union of the returned chunks becomes the target.
     */
    private void reconcileNow(RegionManager manager) {
        Set<ChunkCoordinate> nextDesired = new LinkedHashSet<>();
        List<RegionDefinition> regions = manager.all();
        for (RegionDefinition region : regions) {
            if (region == null || region.isGlobal() || !region.enabled()) {
                continue;
            }
            FlagState state = manager.resolveState(Collections.singletonList(region), "chunk-unload");
            nextDesired.addAll(this.policy.requiredChunks(region, state));
        }
        // Refilled in place because queued region tasks read this field's set, not nextDesired.
        this.desired.clear();
        this.desired.addAll(nextDesired);
        // Example: active {A,B} and new target {B,C} queue an add for C and a remove for A, while
        // B is left alone.
        for (ChunkCoordinate key : nextDesired) {
            if (!this.active.contains(key)) {
                scheduleAdd(key);
            }
        }
        // Iterates a copy because region tasks add to and remove from active concurrently.
        for (ChunkCoordinate key : new HashSet<>(this.active)) {
            if (!nextDesired.contains(key)) {
                scheduleRemove(key);
            }
        }
    }

    private void scheduleAdd(ChunkCoordinate key) {
        if (!this.pendingAdds.add(key)) {
            return;
        }
        // An unknown or unloaded world gets no task, and the pending mark is cleared so a later
        // reconcile can try again.
        final World world = Bukkit.getWorld(key.worldName());
        if (world == null) {
            this.pendingAdds.remove(key);
            return;
        }
        this.foliaAPI.runRegion(world, key.chunkX(), key.chunkZ(), new Runnable() {
            @Override
            public void run() {
                try {
                    // Rechecked on the owning thread because desired may have changed since the
                    // task was queued.
                    if (!desired.contains(key)) {
                        return;
                    }
                    ticketBridge.addTicket(world, key.chunkX(), key.chunkZ());
                    active.add(key);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("SMPREGIONS_CHUNK_TICKET_ADD_FAILED world="
                            + key.worldName() + " x=" + key.chunkX() + " z=" + key.chunkZ());
                } finally {
                    // Cleared on every path so a later reconcile can queue this key again.
                    pendingAdds.remove(key);
                }
                // If the target dropped the key while this task was queued or running, a remove
                // pass follows; the early return above also reaches this check.
                if (!desired.contains(key)) {
                    scheduleRemove(key);
                }
            }
        });
    }

    private void scheduleRemove(ChunkCoordinate key) {
        if (!this.pendingRemoves.add(key)) {
            return;
        }
        final World world = Bukkit.getWorld(key.worldName());
        // No region task can run without a loaded world, so the key is dropped from active
        // directly.
        if (world == null) {
            this.active.remove(key);
            this.pendingRemoves.remove(key);
            return;
        }
        this.foliaAPI.runRegion(world, key.chunkX(), key.chunkZ(), new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the removal if the key became desired again after the remove was
                    // queued.
                    if (desired.contains(key)) {
                        return;
                    }
                    ticketBridge.removeTicket(world, key.chunkX(), key.chunkZ());
                    active.remove(key);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("SMPREGIONS_CHUNK_TICKET_REMOVE_FAILED world="
                            + key.worldName() + " x=" + key.chunkX() + " z=" + key.chunkZ());
                } finally {
                    pendingRemoves.remove(key);
                }

                // Mirrors scheduleAdd: a key that became desired during the remove is queued for a
                // fresh add.
                if (desired.contains(key)) {
                    scheduleAdd(key);
                }
            }
        });
    }

    /**
     * Clearing desired first makes add tasks that are still queued skip their ticket. Tickets are
     * then dropped per loaded world, and only after that is active emptied.
     */
    public void stop() {
        if (this.reconcileTask != null) {
            this.reconcileTask.cancel();
            this.reconcileTask = null;
        }
        this.desired.clear();
        this.pendingAdds.clear();
        this.pendingRemoves.clear();

        for (World world : Bukkit.getWorlds()) {
            this.ticketBridge.removeAllTickets(world);
        }

        this.active.clear();
    }
}
