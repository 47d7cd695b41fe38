/*
 * Keeps baseline snapshots of the blocks inside enabled regions, one per sub-chunk. It rescans
 * them over time and queues a restore for any block that no longer matches its baseline. Captures
 * start from captureIfEligible or from markPending with a record, and each runs as a task on the
 * region thread for its location. Snapshots live in a concurrent map, indexed by region key in
 * byRegion, and are persisted through the repository. start() runs a repeating global dispatcher
 * that drains scanQueue in bounded batches into scanNow, and scanNow hands mismatch records to the
 * reset queue. A lifecycle version, bumped by start and stop, lets scheduled tasks detect that
 * they belong to an earlier lifecycle.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.SubChunkKey;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.model.TemporalSubChunkSnapshot;
import com.dalnenex.smpregions.storage.TemporalSubChunkSnapshotFileRepository;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Bounded over-time scanner for pre-existing blocks inside temporal regions.
 */
public final class TemporalSubChunkScanService {

    /**
     * Upper bound for the dispatch rate: normalizeSubChunksPerSecond clamps the configured value
     * into 1..20, so 0 becomes 1 and 50 becomes 20.
     */
    private static final int HARD_MAX_SUBCHUNKS_PER_SECOND = 20;
    /**
     * Upper bound for the snapshot cap: the configured value is clamped into 1..1024, so 5000
     * becomes 1024 and -3 becomes 1.
     */
    private static final int HARD_MAX_CAPTURED_SUBCHUNKS = 1024;
    /**
     * Looked up once by reflection. If World has no public getMinHeight, this is null and
     * minHeight falls back to 0.
     */
    private static final Method WORLD_GET_MIN_HEIGHT = method(World.class, "getMinHeight");

    private final FoliaAPI foliaAPI;
    private final RegionManager regionManager;
    private final ResetQueueService resetQueueService;
    private final TemporalBlockManager temporalBlockManager;
    private final TemporalSubChunkSnapshotFileRepository snapshotRepository;

    /**
     * The set of tracked sub-chunks. Its size is the cap checked before each capture, and every
     * scan, refresh and seed starts by looking a key up here.
     */
    private final Map<SubChunkKey, TemporalSubChunkSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Reverse index from region key to that region's sub-chunk keys. addToRegionIndex and
     * removeSnapshot keep it in step with snapshots, and the region-scoped pending queries read
     * it.
     */
    private final Map<String, Set<SubChunkKey>> byRegion = new ConcurrentHashMap<>();
    /**
     * Keys that have a capture task scheduled but not finished, so an unseeded capture is never
     * scheduled twice for the same sub-chunk; a seeded one still is, to hand over its seed. Every
     * captureNow variant removes its key in a finally block, and exits before scheduling remove it
     * by hand.
     */
    private final Set<SubChunkKey> captureInFlight = Collections.newSetFromMap(new ConcurrentHashMap<SubChunkKey, Boolean>());
    /**
     * FIFO of sub-chunks waiting for a rescan, drained by dispatchScanBatch.
     */
    private final Queue<SubChunkKey> scanQueue = new ConcurrentLinkedQueue<>();
    /**
     * Dedup gate for scanQueue: a key enters the queue only when adding it here succeeds. The key
     * is removed when the dispatcher drops it or when scanNow begins, so a new mark during a scan
     * can queue it again.
     */
    private final Set<SubChunkKey> scanQueued = Collections.newSetFromMap(new ConcurrentHashMap<SubChunkKey, Boolean>());

    /**
     * Consulted in scanNow; a position it protects never gets a restore record.
     */
    private final PermanentMutationFence fence;
    /**
     * Each task captures this value when it is scheduled and compares it through
     * isCurrentLifecycle when it runs.
     */
    private final AtomicLong lifecycleVersion = new AtomicLong();

    private volatile boolean running;
    /**
     * Handle of the repeating dispatch task; null while stopped.
     */
    private volatile TaskHandle dispatcher;
    private volatile int maxSubChunksPerSecond;
    private volatile int maxCapturedSubChunks;

    public TemporalSubChunkScanService(
            FoliaAPI foliaAPI,
            RegionManager regionManager,
            ResetQueueService resetQueueService,
            TemporalBlockManager temporalBlockManager,
            TemporalSubChunkSnapshotFileRepository snapshotRepository,
            int maxSubChunksPerSecond,
            int maxCapturedSubChunks,
            PermanentMutationFence fence) {
        // temporalBlockManager and snapshotRepository are not checked here, yet most paths call
        // them, so callers must pass non-null values.
        if (foliaAPI == null || regionManager == null || resetQueueService == null || fence == null) {
            throw new IllegalArgumentException("dependencies");
        }
        this.foliaAPI = foliaAPI;
        this.regionManager = regionManager;
        this.resetQueueService = resetQueueService;
        this.temporalBlockManager = temporalBlockManager;
        this.snapshotRepository = snapshotRepository;
        this.fence = fence;
        this.maxSubChunksPerSecond = normalizeSubChunksPerSecond(maxSubChunksPerSecond);
        this.maxCapturedSubChunks = normalizeMaxCapturedSubChunks(maxCapturedSubChunks);
    }

    /**
     * Cancels any earlier dispatcher first, so repeated start calls leave a single repeating task.
     * The version bump also invalidates tasks that were scheduled before this start.
     */
    public void start() {
        stopDispatcherOnly();
        running = true;
        lifecycleVersion.incrementAndGet();
        // Runs dispatchScanBatch with an initial delay of 20 and a period of 20 in the scheduler's
        // units.
        dispatcher = foliaAPI.runGlobalRepeating(new Runnable() {
            @Override
            public void run() {
                dispatchScanBatch();
            }
        }, 20L, 20L);
    }

    public void stop() {
        running = false;
        // The version bump comes before the maps are cleared. A capture task already queued for
        // the old lifecycle then finds its version stale and does not repopulate the cleared
        // state.
        lifecycleVersion.incrementAndGet();
        stopDispatcherOnly();
        scanQueue.clear();
        scanQueued.clear();
        captureInFlight.clear();
        snapshots.clear();
        byRegion.clear();
    }

    /**
     * Both conditions are needed: a task scheduled before a stop fails on running, and a task
     * scheduled before a stop-then-start fails on the changed version.
     */
    private boolean isCurrentLifecycle(long expectedVersion) {
        return running && lifecycleVersion.get() == expectedVersion;
    }

    /**
     * Loads on the calling thread and only integrates the snapshots; unlike the async variant, it
     * queues no scans.
     */
    public int loadRecoveredSnapshots() {
        return integrateRecoveredSnapshots(snapshotRepository.loadAll(maxCapturedSubChunks));
    }

    public interface RecoveryLoadCallback {
        void onComplete(int loaded, int queued);
    }

    /**
     * Reads storage on an async thread, then integrates and queues on the global thread. If the
     * lifecycle changes in between, the loaded data is discarded and the callback is never called.
     */
    public void loadRecoveredSnapshotsAsync(final RecoveryLoadCallback callback) {
        final long expectedVersion = lifecycleVersion.get();
        foliaAPI.runAsync(new Runnable() {
            @Override
            public void run() {
                final List<TemporalSubChunkSnapshot> recovered =
                        snapshotRepository.loadAll(maxCapturedSubChunks);

                foliaAPI.runGlobal(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentLifecycle(expectedVersion)) {
                            return;
                        }

                        int loaded = integrateRecoveredSnapshots(recovered);
                        int queued = enqueueRecoveredPendingScans();

                        callback.onComplete(loaded, queued);
                    }
                });
            }
        });
    }

    /**
     * Filters each recovered snapshot. It is deleted from storage when its region is missing or
     * disabled, when it has nothing pending and no live record, or when the cap is reached;
     * otherwise it is inserted unless its key is already held. Only new inserts are counted: with
     * a cap of 2, an empty map and three eligible snapshots, the third is deleted and the method
     * returns 2.
     */
    private int integrateRecoveredSnapshots(List<TemporalSubChunkSnapshot> recovered) {
        if (recovered == null) {
            return 0;
        }

        int loaded = 0;

        for (TemporalSubChunkSnapshot snapshot : recovered) {
            if (snapshot == null) {
                continue;
            }

            RegionDefinition region = regionManager.regionsByKey().get(snapshot.regionKey());
            if (region == null || !region.enabled()) {
                snapshotRepository.deleteAsync(snapshot.key());
                continue;
            }

            // A persisted snapshot with no pending scan and no active records
            // is no longer useful. The rest is kept only within the configured
            // capture cap.
            if (!snapshot.pendingScan() && !temporalBlockManager.hasRecordInSubChunk(snapshot.key())) {
                snapshotRepository.deleteAsync(snapshot.key());
                continue;
            }

            // The cap counts snapshots already live in the map as well as those loaded earlier in
            // this loop.
            if (snapshots.size() >= maxCapturedSubChunks) {
                snapshotRepository.deleteAsync(snapshot.key());
                continue;
            }

            // A duplicate key keeps the snapshot already held, and the duplicate is neither
            // counted nor deleted.
            if (snapshots.putIfAbsent(snapshot.key(), snapshot) == null) {
                addToRegionIndex(snapshot.regionKey(), snapshot.key());
                loaded++;
            }
        }

        return loaded;
    }

    /**
     * Returns how many pending snapshots were newly queued; those already queued or not pending
     * add nothing.
     */
    public int enqueueRecoveredPendingScans() {
        int queued = 0;
        for (SubChunkKey key : snapshots.keySet()) {
            if (enqueuePendingKey(key)) {
                queued++;
            }
        }
        return queued;
    }

    /**
     * Returns true only when the key has a pending snapshot and was not already in scanQueued.
     */
    private boolean enqueuePendingKey(SubChunkKey key) {
        if (key == null) {
            return false;
        }
        TemporalSubChunkSnapshot snapshot = snapshots.get(key);
        if (snapshot == null) {
            return false;
        }
        if (!snapshot.pendingScan()) {
            return false;
        }
        if (scanQueued.add(key)) {
            scanQueue.add(key);
            return true;
        }
        return false;
    }

    /**
     * A null or blank name queues nothing. trim() applies only to the blank check, so matching
     * against key.world() uses the name exactly as given.
     */
    public int enqueueWorldScan(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return 0;
        }
        int queued = 0;
        for (SubChunkKey key : snapshots.keySet()) {
            if (key != null && worldName.equals(key.world()) && enqueuePendingKey(key)) {
                queued++;
            }
        }
        return queued;
    }


    /**
     * Returns true at the first pending snapshot indexed under the region's key; a null or
     * unindexed region gives false.
     */
    public boolean hasPendingSnapshotsForRegion(RegionDefinition region) {
        if (region == null) {
            return false;
        }

        Set<SubChunkKey> keys = byRegion.get(region.key());
        if (keys == null) {
            return false;
        }

        for (SubChunkKey key : keys) {
            if (key == null) {
                continue;
            }

            TemporalSubChunkSnapshot snapshot = snapshots.get(key);
            if (snapshot != null && snapshot.pendingScan()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queues the pending sub-chunks of one region through the same dedup gate and returns the
     * count newly queued.
     */
    public int enqueuePendingRegionScan(RegionDefinition region) {
        if (region == null) {
            return 0;
        }
        Set<SubChunkKey> keys = byRegion.get(region.key());
        if (keys == null || keys.isEmpty()) {
            return 0;
        }

        int queued = 0;
        for (SubChunkKey key : keys) {
            if (enqueuePendingKey(key)) {
                queued++;
            }
        }
        return queued;
    }


    /**
     * This variant passes the record's original block state on as a seed and may create a
     * snapshot. The BlockPosition and Location variants only flag a snapshot that already exists.
     */
    public void markPending(TemporalBlockRecord record) {
        if (record == null || record.position() == null) {
            return;
        }
        markPending(record.position(), record.regionKey(), record.originalSnapshot());
    }

    public void markPending(BlockPosition position) {
        if (position == null) {
            return;
        }
        markExistingPending(SubChunkKey.fromBlock(position));
    }

    public void markPending(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        markExistingPending(SubChunkKey.fromLocation(location));
    }

    private void markExistingPending(SubChunkKey key) {
        if (key == null) {
            return;
        }
        TemporalSubChunkSnapshot snapshot = snapshots.get(key);
        if (snapshot == null) {
            return;
        }
        // Storage is written only when the flag actually changed, so repeated marks on an already
        // pending snapshot cause no writes. A seed changes the snapshot, so its callers always
        // save.
        if (snapshot.markPendingScan()) {
            snapshotRepository.saveAsync(snapshot);
        }
    }

    /**
     * With an existing snapshot, the seed is applied on the calling thread and saved at once.
     * Otherwise, when under the cap, a seeded captureNow is scheduled on the location's region
     * thread, and that task re-checks both cases there.
     */
    private void markPending(BlockPosition seedPosition, String regionKey, BlockSnapshot seedOriginal) {
        final SubChunkKey key = SubChunkKey.fromBlock(seedPosition);
        TemporalSubChunkSnapshot existing = snapshots.get(key);
        if (existing != null) {
            seedOriginal(existing, seedPosition, seedOriginal);
            existing.markPendingScan();
            snapshotRepository.saveAsync(existing);
            return;
        }

        // At the cap no snapshot is created, so this record's original is not kept in any
        // sub-chunk baseline.
        if (snapshots.size() >= maxCapturedSubChunks) {
            return;
        }

        // A second record in the same sub-chunk before the capture has run still queues its task:
        // that task finds the fresh snapshot and seeds it, so this record's original is not lost.
        captureInFlight.add(key);

        final Location location = seedPosition.toLocation();
        if (location == null || location.getWorld() == null) {
            captureInFlight.remove(key);
            return;
        }

        final long expectedVersion = lifecycleVersion.get();

        foliaAPI.runRegion(location, new Runnable() {
            @Override
            public void run() {
                captureNow(key, regionKey, seedPosition, seedOriginal, expectedVersion);
            }
        });
    }

    /**
     * Unseeded capture. It runs only when temporal-block-place resolves to ALLOW at the location
     * and regionIndex().top returns an enabled region; captureInFlight makes sure a key has at
     * most one such task pending.
     */
    public void captureIfEligible(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }

        FlagState state = regionManager.resolveState(location, "temporal-block-place");
        if (state != FlagState.ALLOW) {
            return;
        }

        final RegionDefinition region = regionManager.regionIndex().top(location);
        if (region == null || !region.enabled()) {
            return;
        }

        final SubChunkKey key = SubChunkKey.fromLocation(location);
        if (snapshots.containsKey(key)) {
            return;
        }

        if (snapshots.size() >= maxCapturedSubChunks) {
            return;
        }

        if (!captureInFlight.add(key)) {
            return;
        }

        // Block-aligned copy: the task then works on integer coordinates and on a Location the
        // caller cannot change afterwards, since Bukkit Locations are mutable.
        final Location captureLocation = new Location(
                location.getWorld(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ());
        final String regionKey = region.key();
        final long expectedVersion = lifecycleVersion.get();
        foliaAPI.runRegion(captureLocation, new Runnable() {
            @Override
            public void run() {
                captureNow(key, regionKey, expectedVersion);
            }
        });
    }

    /**
     * Checks for a snapshot only when scheduling; refreshBlockSnapshotNow checks again on the
     * region thread, because the snapshot may be removed in between.
     */
    public void refreshBlockSnapshot(final Block block) {
        if (block == null) {
            return;
        }

        final Location location = block.getLocation();
        final SubChunkKey key = SubChunkKey.fromLocation(location);
        if (!snapshots.containsKey(key)) {
            return;
        }

        foliaAPI.runRegion(location, new Runnable() {
            @Override
            public void run() {
                refreshBlockSnapshotNow(
                        key,
                        block.getX(),
                        block.getY(),
                        block.getZ());
            }
        });
    }

    /**
     * Replaces the captured baseline for one exact block immediately on the
     * calling thread, unlike refreshBlockSnapshot(), which schedules the work.
     */
    void commitPermanentSnapshotNow(Block block) {
        if (block == null) {
            return;
        }

        final Location location = block.getLocation();
        final SubChunkKey key = SubChunkKey.fromLocation(location);
        if (!snapshots.containsKey(key)) {
            return;
        }

        refreshBlockSnapshotNow(
                key,
                block.getX(),
                block.getY(),
                block.getZ());
    }

    /**
     * The field is cleared before cancelling, so code reading dispatcher afterwards no longer sees
     * the old handle.
     */
    private void stopDispatcherOnly() {
        TaskHandle handle = dispatcher;
        dispatcher = null;

        if (handle != null) {
            handle.cancel();
        }
    }

    /**
     * Runs on the global thread once per period. Only keys that lead to a scheduled scan count
     * toward maxSubChunksPerSecond; dropped keys don't. With a limit of 20 and a queue of 30
     * holding 5 unloaded chunks among the first 25, 20 scans are scheduled, 5 keys are dropped and
     * 5 stay queued.
     */
    private void dispatchScanBatch() {
        if (!running) {
            return;
        }

        int dispatched = 0;

        while (dispatched < maxSubChunksPerSecond) {
            final SubChunkKey key = scanQueue.poll();
            if (key == null) {
                return;
            }

            final TemporalSubChunkSnapshot snapshot = snapshots.get(key);
            if (snapshot == null) {
                scanQueued.remove(key);
                continue;
            }

            World world = Bukkit.getWorld(key.world());
            // The key leaves both scanQueue and scanQueued here, but its snapshot keeps its
            // pending flag, so a later enqueue call can queue it again.
            if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
                scanQueued.remove(key);
                continue;
            }

            foliaAPI.runRegion(world, key.chunkX(), key.chunkZ(), new Runnable() {
                @Override
                public void run() {
                    scanNow(key);
                }
            });
            // scanQueued keeps the key until scanNow runs, which stops a duplicate from being
            // queued while the scan task is waiting.
            dispatched++;
        }
    }

    /**
     * Returns early if the lifecycle is stale or another capture already stored a snapshot. If
     * another thread inserts first after the blocks were read, putIfAbsent keeps that snapshot and
     * this one is discarded unsaved.
     */
    private void captureNow(SubChunkKey key, String regionKey, long expectedVersion) {
        try {
            if (!isCurrentLifecycle(expectedVersion) || snapshots.containsKey(key)) {
                return;
            }

            World world = Bukkit.getWorld(key.world());
            if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
                return;
            }

            RegionDefinition region = regionManager.regionsByKey().get(regionKey);
            if (region == null || !region.enabled()) {
                return;
            }

            TemporalSubChunkSnapshot snapshot = new TemporalSubChunkSnapshot(
                    key,
                    region.key(),
                    System.currentTimeMillis());
            captureSnapshotBlocks(world, region, snapshot);
            if (snapshots.putIfAbsent(key, snapshot) == null) {
                addToRegionIndex(region.key(), key);
                snapshotRepository.saveAsync(snapshot);
            }
        } finally {
            captureInFlight.remove(key);
        }
    }

    /**
     * With an existing snapshot it only seeds and flags it. Otherwise it re-checks the cap,
     * captures, seeds and inserts; if another thread inserted first, the seed goes into that
     * thread's snapshot so this record's original is not lost.
     */
    private void captureNow(
            SubChunkKey key,
            String regionKey,
            BlockPosition seedPosition,
            BlockSnapshot seedOriginal,
            long expectedVersion) {
        try {
            if (!isCurrentLifecycle(expectedVersion)) {
                return;
            }

            TemporalSubChunkSnapshot existing = snapshots.get(key);
            if (existing != null) {
                seedOriginal(existing, seedPosition, seedOriginal);
                existing.markPendingScan();
                snapshotRepository.saveAsync(existing);
                return;
            }

            if (snapshots.size() >= maxCapturedSubChunks) {
                return;
            }

            World world = Bukkit.getWorld(key.world());
            if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
                return;
            }

            RegionDefinition region = regionManager.regionsByKey().get(regionKey);
            if (region == null || !region.enabled()) {
                return;
            }

            TemporalSubChunkSnapshot snapshot = new TemporalSubChunkSnapshot(
                    key,
                    region.key(),
                    System.currentTimeMillis());
            captureSnapshotBlocks(world, region, snapshot);
            // The seed is applied after the capture so the record's original replaces whatever
            // block is live there now, which may already be the changed one.
            seedOriginal(snapshot, seedPosition, seedOriginal);
            // A plain set is enough here because this snapshot isn't visible to other threads
            // until putIfAbsent.
            snapshot.setPendingScan(true);

            if (snapshots.putIfAbsent(key, snapshot) == null) {
                addToRegionIndex(region.key(), key);
                snapshotRepository.saveAsync(snapshot);
            } else {
                TemporalSubChunkSnapshot raced = snapshots.get(key);
                if (raced != null) {
                    seedOriginal(raced, seedPosition, seedOriginal);
                    raced.markPendingScan();
                    snapshotRepository.saveAsync(raced);
                }
            }
        } finally {
            captureInFlight.remove(key);
        }
    }

    /**
     * Visits every local position in y, z, x order within [minY, maxY). A position outside the
     * region is never included, and scanNow ignores positions that are not included. Air is
     * recorded with includeAir rather than as a stored state.
     */
    private void captureSnapshotBlocks(World world, RegionDefinition region, TemporalSubChunkSnapshot snapshot) {
        SubChunkKey key = snapshot.key();
        // If getMinHeight is unavailable, minY is 0. A sub-chunk with baseY -64 then has every row
        // skipped, because -64 through -49 are all below 0.
        int minY = minHeight(world);
        int maxY = maxHeight(world);

        for (int localY = 0; localY < TemporalSubChunkSnapshot.EDGE_LENGTH; localY++) {
            int y = key.baseY() + localY;
            if (y < minY || y >= maxY) {
                continue;
            }

            for (int localZ = 0; localZ < TemporalSubChunkSnapshot.EDGE_LENGTH; localZ++) {
                int z = key.baseZ() + localZ;
                for (int localX = 0; localX < TemporalSubChunkSnapshot.EDGE_LENGTH; localX++) {
                    int x = key.baseX() + localX;
                    if (!region.contains(world.getName(), x, y, z)) {
                        continue;
                    }

                    int index = TemporalSubChunkSnapshot.index(localX, localY, localZ);
                    Block block = world.getBlockAt(x, y, z);
                    if (BlockSnapshotUtil.isAirBlock(block)) {
                        snapshot.includeAir(index);
                    } else {
                        snapshot.includeSnapshot(index, BlockSnapshotUtil.capture(block.getState()));
                    }
                }
            }
        }
    }

    /**
     * scanQueued is cleared first, so a markPending that arrives during this scan can queue the
     * key again. A missing region drops the snapshot; flags that deny both place and break only
     * clear the pending state.
     */
    private void scanNow(final SubChunkKey key) {
        scanQueued.remove(key);

        final TemporalSubChunkSnapshot snapshot = snapshots.get(key);
        if (snapshot == null) {
            return;
        }

        World world = Bukkit.getWorld(key.world());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
            return;
        }

        RegionDefinition region = regionManager.regionsByKey().get(snapshot.regionKey());
        if (region == null || !region.enabled()) {
            removeSnapshot(snapshot);
            return;
        }

        // Flags are sampled at one point, the sub-chunk's centre (base + 8 on each axis); regions
        // that touch only other parts of the sub-chunk don't affect this check.
        List<RegionDefinition> applicable = regionManager.applicable(
                key.world(),
                key.baseX() + 8,
                key.baseY() + 8,
                key.baseZ() + 8);
        FlagState placeState = regionManager.resolveState(applicable, "temporal-block-place");
        FlagState breakState = regionManager.resolveState(applicable, "temporal-block-break");
        if (placeState != FlagState.ALLOW && breakState != FlagState.ALLOW) {
            clearPending(snapshot);
            return;
        }

        List<TemporalBlockRecord> restoreRecords = new ArrayList<>();
        int minY = minHeight(world);
        int maxY = maxHeight(world);
        long now = System.currentTimeMillis();

        for (int localY = 0; localY < TemporalSubChunkSnapshot.EDGE_LENGTH; localY++) {
            int y = key.baseY() + localY;
            if (y < minY || y >= maxY) {
                continue;
            }

            for (int localZ = 0; localZ < TemporalSubChunkSnapshot.EDGE_LENGTH; localZ++) {
                int z = key.baseZ() + localZ;
                for (int localX = 0; localX < TemporalSubChunkSnapshot.EDGE_LENGTH; localX++) {
                    int x = key.baseX() + localX;
                    int index = TemporalSubChunkSnapshot.index(localX, localY, localZ);
                    if (!snapshot.isIncluded(index) || !region.contains(world.getName(), x, y, z)) {
                        continue;
                    }

                    BlockPosition position = new BlockPosition(world.getName(), x, y, z);
                    // Positions that already have a live temporal record are skipped entirely.
                    if (temporalBlockManager.getAt(position) != null) {
                        continue;
                    }

                    Block block = world.getBlockAt(x, y, z);
                    // For an air baseline, any non-air block is a mismatch; otherwise the block is
                    // compared with the stored state.
                    boolean mismatch = snapshot.isOriginalAir(index)
                            ? !BlockSnapshotUtil.isAirBlock(block)
                            : !BlockSnapshotUtil.matchesBlockState(block, snapshot.expectedSnapshot(index));

                    if (!mismatch) {
                        continue;
                    }

                    BlockSnapshot expected = snapshot.expectedSnapshot(index);

                    // Blocks fenced as permanent and baselines that cannot be
                    // safely restored are left untouched.
                    if (canSynthesizeRestore(snapshot, index) && !fence.isProtected(position)) {
                        // Each restore record has a null third argument, the scan time, and the
                        // captured baseline as its target state.
                        restoreRecords.add(new TemporalBlockRecord(
                                position,
                                snapshot.regionKey(),
                                null,
                                now,
                                TemporalBlockRecord.ChangeKind.IMPLICIT_MUTATION,
                                expected));
                    }
                }
            }
        }

        // With nothing to restore, the pending flag is cleared at once, which may drop the
        // snapshot.
        if (restoreRecords.isEmpty()) {
            clearPending(snapshot);
            return;
        }

        // The snapshot stays pending until the reset queue runs this callback, and
        // ResetQueueService decides when that happens.
        resetQueueService.enqueueRegionReset(region, restoreRecords, new Runnable() {
            @Override
            public void run() {
                clearPending(snapshot);
            }
        });
    }

    /**
     * After the flag is cleared, a sub-chunk with no remaining temporal record is removed and
     * deleted from storage; otherwise the cleared state is saved.
     */
    private void clearPending(TemporalSubChunkSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        snapshot.clearPendingScan();
        if (!temporalBlockManager.hasRecordInSubChunk(snapshot.key())) {
            removeSnapshot(snapshot);
            return;
        }
        snapshotRepository.saveAsync(snapshot);
    }

    /**
     * Overwrites the baseline at one position with the live block and marks it authoritative, so
     * canSynthesizeRestore accepts it even if it is water.
     */
    private void refreshBlockSnapshotNow(SubChunkKey key, int x, int y, int z) {
        TemporalSubChunkSnapshot snapshot = snapshots.get(key);
        if (snapshot == null) {
            return;
        }

        World world = Bukkit.getWorld(key.world());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
            return;
        }

        RegionDefinition region = regionManager.regionsByKey().get(snapshot.regionKey());
        if (region == null || !region.enabled() || !region.contains(world.getName(), x, y, z)) {
            return;
        }

        int localX = x - key.baseX();
        int localY = y - key.baseY();
        int localZ = z - key.baseZ();
        // Rejects coordinates outside this sub-chunk: with baseX 32, x 47 gives localX 15 and is
        // accepted, while x 48 gives 16 and is rejected.
        if (localX < 0 || localX > 15 || localY < 0 || localY > 15 || localZ < 0 || localZ > 15) {
            return;
        }

        int index = TemporalSubChunkSnapshot.index(localX, localY, localZ);
        Block block = world.getBlockAt(x, y, z);
        if (BlockSnapshotUtil.isAirBlock(block)) {
            snapshot.replaceOriginalWithAir(index);
        } else {
            snapshot.replaceOriginal(index, BlockSnapshotUtil.capture(block.getState()));
        }
        snapshot.markAuthoritative(index);
        snapshotRepository.saveAsync(snapshot);
    }

    /**
     * Adds the key to its region's set in byRegion, creating the set on first use.
     */
    private void addToRegionIndex(String regionKey, SubChunkKey key) {
        // computeIfAbsent, so two region threads adding to one region share a single set.
        byRegion.computeIfAbsent(regionKey, ignored -> Collections.newSetFromMap(new ConcurrentHashMap<SubChunkKey, Boolean>()))
                .add(key);
    }

    /**
     * Removes the snapshot from every tracking structure and deletes it from storage, and drops
     * the region's entry once its set is empty.
     */
    private void removeSnapshot(TemporalSubChunkSnapshot snapshot) {
        snapshots.remove(snapshot.key());
        Set<SubChunkKey> keys = byRegion.get(snapshot.regionKey());
        if (keys != null) {
            keys.remove(snapshot.key());
            if (keys.isEmpty()) {
                byRegion.remove(snapshot.regionKey());
            }
        }
        // The key may still be in scanQueue; dispatchScanBatch discards it when polled because its
        // snapshot is gone.
        scanQueued.remove(snapshot.key());
        snapshotRepository.deleteAsync(snapshot.key());
    }

    /**
     * Writes a known original into one position of the baseline and marks it authoritative. A null
     * argument, a different world or coordinates outside the sub-chunk leave the snapshot
     * unchanged.
     */
    private void seedOriginal(
            TemporalSubChunkSnapshot snapshot,
            BlockPosition position,
            BlockSnapshot original) {
        if (snapshot == null || position == null || original == null) {
            return;
        }

        SubChunkKey key = snapshot.key();
        if (!key.world().equals(position.world())) {
            return;
        }

        int localX = position.x() - key.baseX();
        int localY = position.y() - key.baseY();
        int localZ = position.z() - key.baseZ();
        if (localX < 0 || localX > 15 || localY < 0 || localY > 15 || localZ < 0 || localZ > 15) {
            return;
        }

        int index = TemporalSubChunkSnapshot.index(localX, localY, localZ);
        // An air original is stored with replaceOriginalWithAir, so the scan later uses the air
        // comparison for it.
        if (BlockSnapshotUtil.isAirSnapshot(original)) {
            snapshot.replaceOriginalWithAir(index);
        } else {
            snapshot.replaceOriginal(index, original);
        }
        snapshot.markAuthoritative(index);
    }

    /**
     * These counters read the concurrent structures without locking, so each is a point-in-time
     * value.
     */
    public int snapshotCount() {
        return snapshots.size();
    }

    public int scanQueueSize() {
        return scanQueue.size();
    }

    public int scanQueuedCount() {
        return scanQueued.size();
    }

    public int captureInFlightCount() {
        return captureInFlight.size();
    }

    private int normalizeMaxCapturedSubChunks(int value) {
        return Math.max(1, Math.min(HARD_MAX_CAPTURED_SUBCHUNKS, value));
    }

    private int normalizeSubChunksPerSecond(int value) {
        return Math.max(1, Math.min(HARD_MAX_SUBCHUNKS_PER_SECOND, value));
    }

    /**
     * Returns 0 when the method is unavailable, when invoking it throws, or when it returns
     * something other than an Integer.
     */
    private int minHeight(World world) {
        if (WORLD_GET_MIN_HEIGHT == null) {
            return 0;
        }
        try {
            Object value = WORLD_GET_MIN_HEIGHT.invoke(world);
            return value instanceof Integer ? (Integer) value : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private int maxHeight(World world) {
        // A null world falls back to 256; otherwise the world's own limit is used as the exclusive
        // upper bound.
        return world == null ? 256 : world.getMaxHeight();
    }


    /**
     * Returns whether a restore may be synthesized for the captured baseline
     * at the given index. Authoritative baselines always qualify; other
     * baselines qualify unless they are water.
     */
    static boolean canSynthesizeRestore(TemporalSubChunkSnapshot snapshot, int index) {
        BlockSnapshot expected = snapshot.expectedSnapshot(index);

        if (snapshot.isAuthoritative(index)) {
            return true;
        }

        // A non-authoritative baseline is judged only by its material name; only the two exact
        // names below are refused.
        String materialName = expected.materialName();

        // Non-authoritative water baselines are not restored.
        if ("WATER".equals(materialName)) {
            return false;
        }

        if ("STATIONARY_WATER".equals(materialName)) {
            return false;
        }

        return true;
    }

    /**
     * Returns null instead of throwing, so a missing method can never fail the class's static
     * initialization.
     */
    private static Method method(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (Exception ignored) {
            return null;
        }
    }
}
