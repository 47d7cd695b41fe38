/*
 * Restores tracked temporal blocks to their original snapshots, spreading the work over ticks.
 * Each enqueue deduplicates records by position, marks those positions quiesced, and groups them
 * in a ResetBatch that releases them and runs its completion once its last operation is processed.
 * Off Folia, one global repeating worker drains a single queue. On Folia, each chunk gets its own
 * queue and a region-scheduled worker. Workers cancel themselves when their queue is empty.
 * positionStates tracks pending operations and a generation per position, so invalidatePending
 * makes restores already queued there skip the block write.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

public final class ResetQueueService {
    /**
     * Upper limit on restores per worker run; both the constructor and the setter clamp the
     * configured value into 1..20.
     */
    private static final int HARD_MAX_BLOCKS_PER_TICK = 20;

    private final JavaPlugin plugin;
    private final FoliaAPI foliaAPI;
    private final TemporalBlockManager temporalBlockManager;
    private final PermanentMutationFence fence;
    private final ResetQuiescenceTracker resetQuiescenceTracker = new ResetQuiescenceTracker();
    /**
     * Volatile so that a limit written by setMaxBlocksPerTick is seen by the worker tasks that
     * read it on every run.
     */
    private volatile int maxBlocksPerTick;

    private final Queue<ResetOperation> globalQueue = new ConcurrentLinkedQueue<>();
    /**
     * Folia queues keyed by chunkKey; a worker removes its entry once it finds the queue drained.
     */
    private final Map<String, Queue<ResetOperation>> foliaChunkQueues = new ConcurrentHashMap<>();
    /**
     * One worker handle per chunk key; the locked re-check in ensureFoliaWorker stops two workers
     * from being scheduled for one chunk.
     */
    private final Map<String, TaskHandle> foliaChunkWorkers = new ConcurrentHashMap<>();
    private volatile TaskHandle globalWorker;

    /**
     * Pending count and generation per position; restore removes an entry when its count drops to
     * zero.
     */
    private final Map<BlockPosition, ResetPositionState> positionStates = new ConcurrentHashMap<>();

    public ResetQueueService(final JavaPlugin plugin,
                             final FoliaAPI foliaAPI,
                             final TemporalBlockManager temporalBlockManager,
                             final int maxBlocksPerTick,
                             final PermanentMutationFence fence) {
        this.plugin = plugin;
        this.foliaAPI = foliaAPI;
        this.temporalBlockManager = temporalBlockManager;
        this.fence = fence;
        this.maxBlocksPerTick = normalizeMaxBlocksPerTick(maxBlocksPerTick);
    }

    public void enqueueRegionReset(final RegionDefinition region, final List<TemporalBlockRecord> records, final Runnable completion) {
        // With nothing to restore, no batch would ever finish, so the completion runs at once on
        // the caller's thread.
        if (records == null || records.isEmpty()) {
            if (completion != null) {
                completion.run();
            }
            return;
        }

        // Keeps the first record for each position, so the batch size equals the number of
        // operations queued and its counter can reach zero.
        final List<TemporalBlockRecord> uniqueRecords = deduplicateRecords(records);
        final List<BlockPosition> positions = positionsOf(uniqueRecords);
        // Positions are quiesced before any operation is queued, so isResetQuiesced already
        // reports them while they wait.
        resetQuiescenceTracker.acquire(positions);
        final ResetBatch batch = new ResetBatch(uniqueRecords.size(), resetQuiescenceTracker, positions, completion);
        if (foliaAPI.isFolia()) {
            enqueueFolia(uniqueRecords, batch);
            return;
        }

        // Queued under the lock the worker holds while it retires, so the operations land either
        // before its emptiness check or after it has cleared its handle.
        synchronized (this) {
            for (final TemporalBlockRecord record : uniqueRecords) {
                globalQueue.add(enqueueOperation(record, batch));
            }
        }
        ensureGlobalWorker();
    }

    public void enqueueWorldRecovery(final String world, final List<TemporalBlockRecord> records, final Runnable completion) {
        // World recovery takes the same path with no region; the world name argument is not read.
        enqueueRegionReset(null, records, completion);
    }

    private void enqueueFolia(final List<TemporalBlockRecord> records, final ResetBatch batch) {
        for (final TemporalBlockRecord record : records) {
            final String key = chunkKey(record.position());
            // The lookup, insert and add are one step with respect to other enqueues and to the
            // chunk's worker dropping its drained queue and itself.
            synchronized (this) {
                Queue<ResetOperation> queue = foliaChunkQueues.get(key);
                if (queue == null) {
                    queue = new ConcurrentLinkedQueue<>();
                    foliaChunkQueues.put(key, queue);
                }
                queue.add(enqueueOperation(record, batch));
            }
            // Called outside the lock because ensureFoliaWorker takes it itself.
            ensureFoliaWorker(record.position(), key);
        }
    }

    private ResetOperation enqueueOperation(final TemporalBlockRecord record, final ResetBatch batch) {
        final BlockPosition position = record.position();
        final ResetPositionState state;
        synchronized (positionStates) {
            // The first pending operation at a position starts at generation 0 with count 1; later
            // ones raise the count and keep the current generation, which the new operation
            // captures.
            state = positionStates.compute(position, (ignored, existing) -> {
                if (existing == null) {
                    return new ResetPositionState(0L, 1);
                }
                existing.incrementPending();
                return existing;
            });
        }
        return new ResetOperation(record, batch, state.generation());
    }

    private List<TemporalBlockRecord> deduplicateRecords(final List<TemporalBlockRecord> records) {
        final List<TemporalBlockRecord> uniqueRecords = new ArrayList<>(records.size());
        final Set<BlockPosition> positions = new LinkedHashSet<>();
        for (final TemporalBlockRecord record : records) {
            // LinkedHashSet.add returns false for a position already seen, which drops the later
            // duplicate.
            if (positions.add(record.position())) {
                uniqueRecords.add(record);
            }
        }
        return uniqueRecords;
    }

    private List<BlockPosition> positionsOf(final List<TemporalBlockRecord> records) {
        final List<BlockPosition> positions = new ArrayList<>(records.size());
        for (final TemporalBlockRecord record : records) {
            positions.add(record.position());
        }
        return positions;
    }

    private void ensureGlobalWorker() {
        // Unlocked fast path; the re-check under the lock below keeps a second worker from being
        // scheduled.
        if (this.globalWorker != null) {
            return;
        }
        synchronized (this) {
            if (this.globalWorker != null) {
                return;
            }
            this.globalWorker = foliaAPI.runGlobalRepeating(new Runnable() {
                @Override
                public void run() {
                    processGlobalBatch();
                }
            }, 1L, 1L);
        }
    }

    private void processGlobalBatch() {
        int processed = 0;
        while (processed < maxBlocksPerTick) {
            final ResetOperation operation = globalQueue.poll();
            if (operation == null) {
                break;
            }
            restore(operation);
            processed++;
        }
        // The emptiness check and the clearing of the handle share the lock that enqueues use. An
        // enqueue either lands before this check and keeps the worker, or after it and schedules a
        // new one through ensureGlobalWorker.
        synchronized (this) {
            if (globalQueue.isEmpty() && globalWorker != null) {
                globalWorker.cancel();
                globalWorker = null;
            }
        }
    }

    private void ensureFoliaWorker(final BlockPosition position, final String key) {
        if (foliaChunkWorkers.containsKey(key)) {
            return;
        }
        // No region thread runs a world that is not loaded, and restore then only marks the
        // records reset, as off Folia. The chunk is drained here so its batch completes.
        if (Bukkit.getWorld(position.world()) == null) {
            // Loops because each processFoliaChunk call handles at most maxBlocksPerTick
            // operations and removes the queue only once it is drained; with a limit of 20, 45
            // queued operations take three calls on the caller's thread.
            while (foliaChunkQueues.containsKey(key)) {
                processFoliaChunk(key);
            }
            return;
        }
        synchronized (this) {
            if (foliaChunkWorkers.containsKey(key)) {
                return;
            }
            final World world = Bukkit.getWorld(position.world());
            if (world == null) {
                return;
            }
            // Scheduling at a block inside the chunk ties the worker to the region that owns that
            // chunk.
            final TaskHandle handle = foliaAPI.runRegionRepeating(world.getBlockAt(position.x(), position.y(), position.z()).getLocation(), new Runnable() {
                @Override
                public void run() {
                    processFoliaChunk(key);
                }
            }, 1L, 1L);
            foliaChunkWorkers.put(key, handle);
        }
    }

    private void processFoliaChunk(final String key) {
        final Queue<ResetOperation> queue = foliaChunkQueues.get(key);
        // A worker whose queue is already gone, for example after flushSynchronously cleared it,
        // cancels itself.
        if (queue == null) {
            cancelFoliaWorker(key);
            return;
        }
        int processed = 0;
        while (processed < maxBlocksPerTick) {
            final ResetOperation operation = queue.poll();
            if (operation == null) {
                break;
            }
            restore(operation);
            processed++;
        }
        // A drained chunk drops both its queue and its worker, under the lock enqueues take.
        synchronized (this) {
            // Checked again under the lock because an enqueue may have added to this queue after
            // polling stopped; in that case both the queue and its worker stay.
            if (queue.isEmpty()) {
                foliaChunkQueues.remove(key);
                cancelFoliaWorker(key);
            }
        }
    }

    private void cancelFoliaWorker(final String key) {
        final TaskHandle handle = foliaChunkWorkers.remove(key);
        if (handle != null) {
            handle.cancel();
        }
    }

    private void restore(final ResetOperation operation) {
        final TemporalBlockRecord record = operation.record;
        final BlockPosition position = record.position();
        final ResetPositionState state;
        synchronized (positionStates) {
            state = positionStates.get(position);
        }
        try {
            // The block is not written when a permanent mutation protects the position, or when
            // invalidatePending has changed the generation since the operation was queued. Either
            // way finishOne still counts the operation, so the batch completes.
            final boolean protectedByPermanent = fence.isProtected(position);
            final boolean stale = state != null && operation.generation != state.generation();
            if (!protectedByPermanent && !stale) {
                final World world = Bukkit.getWorld(position.world());
                // If the world is not loaded, the snapshot is not applied, but the record is still
                // marked reset.
                if (world != null) {
                    final Block block = world.getBlockAt(position.x(), position.y(), position.z());
                    BlockSnapshotUtil.restore(block, record.originalSnapshot(), false);
                }
                temporalBlockManager.markReset(record);
            }
            operation.batch.finishOne();
        } finally {
            // The pending count is lowered even if the restore throws. The entry is removed at
            // zero, so a later enqueue starts again at generation 0.
            if (state != null) {
                synchronized (positionStates) {
                    state.decrementPending();
                    if (state.pendingCount() == 0) {
                        positionStates.remove(position);
                    }
                }
            }
        }
    }

    public void setMaxBlocksPerTick(final int maxBlocksPerTick) {
        this.maxBlocksPerTick = normalizeMaxBlocksPerTick(maxBlocksPerTick);
    }

    public boolean isResetQuiesced(final Block block) {
        return block != null && resetQuiescenceTracker.contains(BlockPosition.fromBlock(block));
    }

    private int normalizeMaxBlocksPerTick(final int requested) {
        return Math.max(1, Math.min(HARD_MAX_BLOCKS_PER_TICK, requested));
    }

    /**
     * Drains the global queue and then every chunk queue, restores everything on the calling
     * thread, and then cancels all workers.
     */
    public void flushSynchronously() {
        final List<ResetOperation> remaining = new ArrayList<>();
        ResetOperation operation;
        while ((operation = globalQueue.poll()) != null) {
            remaining.add(operation);
        }
        for (final Queue<ResetOperation> queue : foliaChunkQueues.values()) {
            while ((operation = queue.poll()) != null) {
                remaining.add(operation);
            }
        }
        for (final ResetOperation resetOperation : remaining) {
            restore(resetOperation);
        }
        foliaChunkQueues.clear();
        for (final TaskHandle handle : foliaChunkWorkers.values()) {
            handle.cancel();
        }
        foliaChunkWorkers.clear();
        if (globalWorker != null) {
            globalWorker.cancel();
            globalWorker = null;
        }
    }

    /**
     * Restores every record the manager still tracks, with generation 0. A position with no entry
     * in positionStates is never treated as stale, so the 0 matters only where an entry still
     * exists.
     */
    public void resetAllTrackedSynchronously() {
        flushSynchronously();
        final List<TemporalBlockRecord> records = temporalBlockManager.allRecords();
        if (records.isEmpty()) {
            return;
        }
        final List<TemporalBlockRecord> uniqueRecords = deduplicateRecords(records);
        final List<BlockPosition> positions = positionsOf(uniqueRecords);
        resetQuiescenceTracker.acquire(positions);
        // No completion is given, but the batch still releases the quiescence once every record is
        // processed.
        final ResetBatch batch = new ResetBatch(uniqueRecords.size(), resetQuiescenceTracker, positions, null);
        for (final TemporalBlockRecord record : uniqueRecords) {
            restore(new ResetOperation(record, batch, 0L));
        }
    }

    private String chunkKey(final BlockPosition position) {
        // floorDiv maps negative coordinates to the correct chunk: x = -1 gives chunk -1, not 0.
        return position.world() + ":" + Math.floorDiv(position.x(), 16) + ":" + Math.floorDiv(position.z(), 16);
    }

    /**
     * Raises the generation only when operations are pending at the position; with none queued
     * there is nothing to skip.
     */
    void invalidatePending(final BlockPosition position) {
        if (position == null) {
            return;
        }
        synchronized (positionStates) {
            final ResetPositionState state = positionStates.get(position);
            if (state != null) {
                state.incrementGeneration();
            }
        }
    }

    /**
     * Changed only while the positionStates monitor is held, in enqueueOperation, restore and
     * invalidatePending.
     */
    private static final class ResetPositionState {
        private long generation;
        private int pendingCount;

        ResetPositionState(final long generation, final int pendingCount) {
            this.generation = generation;
            this.pendingCount = pendingCount;
        }

        long generation() {
            return generation;
        }

        int pendingCount() {
            return pendingCount;
        }

        void incrementGeneration() {
            generation++;
        }

        void incrementPending() {
            pendingCount++;
        }

        void decrementPending() {
            pendingCount--;
        }
    }

    private static final class ResetOperation {
        private final TemporalBlockRecord record;
        private final ResetBatch batch;
        private final long generation;

        private ResetOperation(final TemporalBlockRecord record,
                               final ResetBatch batch,
                               final long generation) {
            this.record = record;
            this.batch = batch;
            this.generation = generation;
        }
    }

    /**
     * Shared by all operations of one enqueue call. The finishOne call that brings the counter to
     * zero releases the positions and runs the completion on that worker's thread.
     */
    private static final class ResetBatch {
        private final AtomicInteger remaining;
        private final ResetQuiescenceTracker resetQuiescenceTracker;
        private final List<BlockPosition> positions;
        private final Runnable completion;

        private ResetBatch(final int size,
                           final ResetQuiescenceTracker resetQuiescenceTracker,
                           final List<BlockPosition> positions,
                           final Runnable completion) {
            this.remaining = new AtomicInteger(size);
            this.resetQuiescenceTracker = resetQuiescenceTracker;
            // Copied, so later changes to the caller's list do not alter which positions are
            // released.
            this.positions = Collections.unmodifiableList(new ArrayList<>(positions));
            this.completion = completion;
        }

        private void finishOne() {
            if (remaining.decrementAndGet() == 0) {
                resetQuiescenceTracker.release(positions);
                if (completion != null) {
                    completion.run();
                }
            }
        }
    }

}
