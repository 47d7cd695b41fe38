/*
 * Answers which regions cover a block, ordered by REGION_ORDER so the first match is the one that
 * wins. Non-global regions are bucketed into cubic sub-chunk cells, and a lookup checks only the
 * regions in its cell plus the global regions of its world. rebuild installs a new snapshot at
 * once, while add and queueRebuild only stage a list that a caller later promotes with
 * flushPending. Enabled state is checked at query time, so disabled regions stay indexed but never
 * match.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.SubChunkKey;
import com.dalnenex.smpregions.model.TemporalSubChunkSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;

/**
 * Readers never lock: they use an immutable snapshot swapped in by compare-and-set. One generation
 * counter orders every rebuild, and a queued batch newer than the active snapshot is answered by a
 * linear scan until flushPending installs it. add, rebuild and queueRebuild share the instance
 * lock, so add never builds its batch on regions that a rebuild has just replaced.
 */
public final class RegionIndex {
    /**
     * Higher priority comes first; at equal priority, non-global regions come before global ones,
     * then smaller volume, then key. Example: priorities 10 and 5 put the 10 first, and equal
     * priority with volumes 100 and 1000 puts the 100 first.
     */
    private static final Comparator<RegionDefinition> REGION_ORDER = new Comparator<RegionDefinition>() {
        @Override
        public int compare(RegionDefinition first, RegionDefinition second) {
            int byPriority = Integer.compare(second.priority(), first.priority());
            if (byPriority != 0) {
                return byPriority;
            }
            if (first.isGlobal() != second.isGlobal()) {
                return first.isGlobal() ? 1 : -1;
            }
            int byVolume = Long.compare(first.volume(), second.volume());
            if (byVolume != 0) {
                return byVolume;
            }
            return first.key().compareTo(second.key());
        }
    };

    /**
     * Starts at 0 like the empty snapshot, so the first rebuild or queue gets generation 1 and
     * outranks it.
     */
    private final AtomicLong generation = new AtomicLong();
    private final AtomicReference<IndexSnapshot> activeSnapshot = new AtomicReference<>(IndexSnapshot.empty());
    /**
     * Holds at most one staged list; a newer queueRebuild overwrites it instead of merging with
     * it.
     */
    private final AtomicReference<PendingRebuild> pendingRebuild = new AtomicReference<>();

    private static final class PendingRebuild {
        final long generation;
        final List<RegionDefinition> regions;

        PendingRebuild(long generation, List<RegionDefinition> regions) {
            this.generation = generation;
            this.regions = Collections.unmodifiableList(new ArrayList<>(regions));
        }
    }

    private static final class IndexSnapshot {
        final long generation;
        final List<RegionDefinition> regions;
        /**
         * Maps each cell key to the non-global regions whose bounds touch that cell, with each
         * list presorted.
         */
        final Map<SubChunkKey, List<RegionDefinition>> index;
        final Map<String, List<RegionDefinition>> globalIndex;

        IndexSnapshot(
                long generation,
                List<RegionDefinition> regions,
                Map<SubChunkKey, List<RegionDefinition>> index,
                Map<String, List<RegionDefinition>> globalIndex
        ) {
            this.generation = generation;
            this.regions = regions;
            this.index = index;
            this.globalIndex = globalIndex;
        }

        static IndexSnapshot empty() {
            return new IndexSnapshot(0L, Collections.<RegionDefinition>emptyList(),
                    Collections.<SubChunkKey, List<RegionDefinition>>emptyMap(),
                    Collections.<String, List<RegionDefinition>>emptyMap());
        }
    }

    public void clear() {
        // Goes through rebuild, so it takes a new generation and also discards an older staged
        // batch.
        rebuild(Collections.<RegionDefinition>emptyList());
    }

    public synchronized void add(RegionDefinition region) {
        if (region == null) throw new IllegalArgumentException("region");
        // Starts from the list that readers currently see: the staged one when it is newer. This
        // way, several adds before a flush accumulate instead of replacing each other.
        PendingRebuild pending = this.pendingRebuild.get();
        IndexSnapshot active = this.activeSnapshot.get();
        List<RegionDefinition> baseRegions;
        if (pending != null && pending.generation > active.generation) {
            baseRegions = pending.regions;
        } else {
            baseRegions = active.regions;
        }
        // LinkedHashMap keeps a deterministic iteration order while merging by key
        LinkedHashMap<String, RegionDefinition> map = new LinkedHashMap<>();
        for (RegionDefinition r : baseRegions) {
            map.put(r.key(), r);
        }
        // A region with an existing key replaces the old one in its original position; a new key
        // is appended.
        map.put(region.key(), region);
        // Only staged: queries see the change at once, but the indexed snapshot waits for
        // flushPending.
        queueRebuild(new ArrayList<>(map.values()));
    }

    public synchronized void rebuild(List<RegionDefinition> regions) {
        if (regions == null) {
            throw new IllegalArgumentException("regions");
        }
        long nextGeneration = this.generation.incrementAndGet();
        IndexSnapshot built = buildSnapshot(nextGeneration, regions);
        IndexSnapshot current;
        // Retries only if another thread swapped the snapshot in between; a snapshot with an equal
        // or newer generation is never replaced.
        do {
            current = this.activeSnapshot.get();
            if (current.generation >= nextGeneration) {
                break;
            }
        } while (!this.activeSnapshot.compareAndSet(current, built));
        // A staged batch older than this rebuild is dropped. Example: queueRebuild takes
        // generation 4 and then rebuild takes 5, so batch 4 is discarded.
        PendingRebuild pending = this.pendingRebuild.get();
        if (pending != null && pending.generation < nextGeneration) {
            this.pendingRebuild.compareAndSet(pending, null);
        }
    }

    public synchronized void queueRebuild(List<RegionDefinition> regions) {
        if (regions == null) {
            throw new IllegalArgumentException("regions");
        }
        long nextGeneration = this.generation.incrementAndGet();
        // Replaces any earlier staged batch outright, so the list must be the full region set; add
        // builds it by merging into the newest list.
        this.pendingRebuild.set(new PendingRebuild(nextGeneration, regions));
    }

    /**
     * Runs without the instance lock so the costly build does not block add or rebuild; returns
     * true only when this call installed the batch.
     */
    public boolean flushPending() {
        PendingRebuild batch = this.pendingRebuild.get();
        if (batch == null) {
            return false;
        }
        IndexSnapshot built = buildSnapshot(batch.generation, batch.regions);
        // If add or queueRebuild replaced the batch during the build, this result is stale, and
        // the newer batch is left for the next flush.
        if (this.pendingRebuild.get() != batch) {
            return false;
        }
        IndexSnapshot current;
        do {
            current = this.activeSnapshot.get();
            // A rebuild already installed a snapshot at least this new, so the batch is dropped
            // without being installed; compareAndSet leaves alone any batch staged after it.
            if (current.generation >= batch.generation) {
                this.pendingRebuild.compareAndSet(batch, null);
                return false;
            }
        } while (!this.activeSnapshot.compareAndSet(current, built));
        this.pendingRebuild.compareAndSet(batch, null);
        return true;
    }

    private static IndexSnapshot buildSnapshot(long generation, List<RegionDefinition> regions) {
        Map<SubChunkKey, List<RegionDefinition>> index = new HashMap<>();
        Map<String, List<RegionDefinition>> globalIndex = new HashMap<>();
        for (RegionDefinition region : regions) {
            if (region.isGlobal()) {
                // Global regions are not bucketed by cell; they are listed per world under a
                // Locale.ROOT lower-cased name, matching the lookup in findIndexed.
                String worldName = region.bounds().worldName().toLowerCase(Locale.ROOT);
                List<RegionDefinition> list = globalIndex.get(worldName);
                if (list == null) {
                    list = new ArrayList<>();
                    globalIndex.put(worldName, list);
                }
                list.add(region);
                continue;
            }
            // floorDiv keeps negative coordinates in the right cell: for any edge length above 1,
            // block -1 lands in cell -1, where plain division gives 0. Bounds are inclusive, so a
            // region spanning cells 0 to 2 on each axis is listed in 27 cells.
            int minX = Math.floorDiv(region.bounds().minX(), TemporalSubChunkSnapshot.EDGE_LENGTH);
            int maxX = Math.floorDiv(region.bounds().maxX(), TemporalSubChunkSnapshot.EDGE_LENGTH);
            int minY = Math.floorDiv(region.bounds().minY(), TemporalSubChunkSnapshot.EDGE_LENGTH);
            int maxY = Math.floorDiv(region.bounds().maxY(), TemporalSubChunkSnapshot.EDGE_LENGTH);
            int minZ = Math.floorDiv(region.bounds().minZ(), TemporalSubChunkSnapshot.EDGE_LENGTH);
            int maxZ = Math.floorDiv(region.bounds().maxZ(), TemporalSubChunkSnapshot.EDGE_LENGTH);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        SubChunkKey key = new SubChunkKey(region.bounds().worldName(), x, y, z);
                        List<RegionDefinition> list = index.get(key);
                        if (list == null) {
                            list = new ArrayList<>();
                            index.put(key, list);
                        }
                        list.add(region);
                    }
                }
            }
        }
        // Presorting keeps the lists ordered, yet findIndexed still sorts its result because it
        // appends global matches after cell matches.
        for (Map.Entry<SubChunkKey, List<RegionDefinition>> entry : index.entrySet()) {
            Collections.sort(entry.getValue(), REGION_ORDER);
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        for (Map.Entry<String, List<RegionDefinition>> entry : globalIndex.entrySet()) {
            Collections.sort(entry.getValue(), REGION_ORDER);
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        // The maps are copied and wrapped read-only so a published snapshot does not change.
        return new IndexSnapshot(generation, Collections.unmodifiableList(new ArrayList<>(regions)),
                Collections.unmodifiableMap(new HashMap<>(index)), Collections.unmodifiableMap(new HashMap<>(globalIndex)));
    }

    public List<RegionDefinition> find(Location location) {
        if (location == null || location.getWorld() == null) return Collections.emptyList();
        return find(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public List<RegionDefinition> find(String worldName, int blockX, int blockY, int blockZ) {
        if (worldName == null || worldName.trim().isEmpty()) return Collections.emptyList();
        // The staged batch is read before active. If that batch is flushed between the two reads,
        // its generation equals the new active one, and the query takes the indexed path.
        PendingRebuild pending = this.pendingRebuild.get();
        IndexSnapshot active = this.activeSnapshot.get();
        if (pending != null && pending.generation > active.generation) {
            // Each such query scans the whole staged list, so its cost grows with the region
            // count.
            return findLinear(pending.regions, worldName, blockX, blockY, blockZ);
        }
        return findIndexed(active, worldName, blockX, blockY, blockZ);
    }

    private List<RegionDefinition> findLinear(List<RegionDefinition> regions, String worldName, int blockX, int blockY, int blockZ) {
        List<RegionDefinition> matches = new ArrayList<>();
        for (RegionDefinition region : regions) {
            if (region.enabled() && region.contains(worldName, blockX, blockY, blockZ)) {
                matches.add(region);
            }
        }
        // Both lookups return a fresh sorted list, or the shared immutable empty list when nothing
        // matches.
        if (matches.isEmpty()) return Collections.emptyList();
        Collections.sort(matches, REGION_ORDER);
        return matches;
    }

    private List<RegionDefinition> findIndexed(IndexSnapshot snapshot, String worldName, int blockX, int blockY, int blockZ) {
        SubChunkKey key = SubChunkKey.fromCoordinates(worldName, blockX, blockY, blockZ);
        // A cell is coarser than region bounds, so each candidate is still checked with contains.
        List<RegionDefinition> candidates = snapshot.index.get(key);
        List<RegionDefinition> matches = new ArrayList<>();
        
        if (candidates != null) {
            for (RegionDefinition region : candidates) {
                if (region.enabled() && region.contains(worldName, blockX, blockY, blockZ)) {
                    matches.add(region);
                }
            }
        }
        
        // Global regions also pass through the enabled and contains checks.
        List<RegionDefinition> globalRegions = snapshot.globalIndex.get(worldName.toLowerCase(Locale.ROOT));
        if (globalRegions != null) {
            for (RegionDefinition region : globalRegions) {
                if (region.enabled() && region.contains(worldName, blockX, blockY, blockZ)) {
                    matches.add(region);
                }
            }
        }
        
        if (matches.isEmpty()) return Collections.emptyList();
        Collections.sort(matches, REGION_ORDER);
        return matches;
    }

    public RegionDefinition top(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return top(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Returns the first match under REGION_ORDER, or null when no enabled region covers the block
     * or the world name is blank.
     */
    public RegionDefinition top(String worldName, int blockX, int blockY, int blockZ) {
        List<RegionDefinition> matches = find(worldName, blockX, blockY, blockZ);
        return matches.isEmpty() ? null : matches.get(0);
    }
}
