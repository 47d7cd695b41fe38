package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.SubChunkKey;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.model.TemporalSubChunkSnapshot;
import com.dalnenex.smpregions.storage.TemporalBlockFileRepository;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * Thread-safe in-memory registry for tracked temporal block records.
 *
 * <p>Maintains two indices:
 * <ul>
 *   <li>{@code byPosition} — primary lookup by block position</li>
 *   <li>{@code byRegion} — region-to-positions index for region operations</li>
 * </ul>
 *
 * <p>Uses {@code ConcurrentHashMap} for reads and {@code synchronized} for writes
 * to add/remove operations to prevent index desync.</p>
 *
 * <p>The {@link TemporalBlockFileRepository} is only used for persistence.</p>
 */
public final class TemporalBlockManager {
    // Writes funnel through synchronized mutators that update all indices together,
    // while concurrent maps provide lock-free reads.
    private volatile TemporalBlockFileRepository repository;
    private final Map<BlockPosition, TemporalBlockRecord> byPosition = new ConcurrentHashMap<>();
    /**
     * Each value set is itself backed by a ConcurrentHashMap, so readers can iterate it while
     * writers change it.
     */
    private final Map<String, Set<BlockPosition>> byRegion = new ConcurrentHashMap<>();
    /**
     * Iterating a copy-on-write list means a listener may add or remove listeners during dispatch
     * without a ConcurrentModificationException. The change takes effect on the next event.
     */
    private final List<TemporalBlockLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    /**
     * Creates a TemporalBlockManager with the given file repository.
     *
     * @param repository repository for persisting temporal block records
     */
    public TemporalBlockManager(TemporalBlockFileRepository repository) {
        this.repository = repository;
    }

    /**
     * Registers a lifecycle listener.
     *
     * @param listener listener to register
     */
    public void addLifecycleListener(TemporalBlockLifecycleListener listener) {
        // Registering null is rejected, while removing null is silently ignored.
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        this.lifecycleListeners.add(listener);
    }

    /**
     * Removes a lifecycle listener.
     *
     * @param listener listener to remove
     */
    public void removeLifecycleListener(TemporalBlockLifecycleListener listener) {
        if (listener != null) {
            this.lifecycleListeners.remove(listener);
        }
    }

    /**
     * A listener's RuntimeException is logged and swallowed, so it cannot abort the index update
     * or skip later listeners. Listeners run on the calling thread, often while the manager's lock
     * is held.
     */
    private void fireAdded(TemporalBlockRecord record) {
        for (TemporalBlockLifecycleListener listener : this.lifecycleListeners) {
            try {
                listener.onTemporalBlockAdded(record);
            } catch (RuntimeException e) {
                Logger.getLogger(TemporalBlockManager.class.getName())
                        .warning("Lifecycle listener threw: " + e.getMessage());
            }
        }
    }

    private void fireRemoved(TemporalBlockRecord record) {
        for (TemporalBlockLifecycleListener listener : this.lifecycleListeners) {
            try {
                listener.onTemporalBlockRemoved(record);
            } catch (RuntimeException e) {
                Logger.getLogger(TemporalBlockManager.class.getName())
                        .warning("Lifecycle listener threw: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces the repository used for persistence.
     * The old repository's queued flush is stopped and its pending writes flushed
     * before the new one takes effect.
     *
     * @param repository the new repository
     */
    public synchronized void replaceRepository(TemporalBlockFileRepository repository) {
        if (repository == null) {
            throw new IllegalArgumentException("repository");
        }
        TemporalBlockFileRepository oldRepository = this.repository;
        // Handing in the same instance again leaves its background flush running.
        if (oldRepository != null && oldRepository != repository) {
            // The stop comes first, so the background flush does not run again after this final
            // flush has drained the queue.
            oldRepository.stopQueuedFlush();
            oldRepository.flushQueuedNow();
        }
        this.repository = repository;
    }

    /**
     * Stops the background flush and writes all pending changes synchronously.
     */
    public void shutdownStorage() {
        // Reads the volatile field once; no lock is taken.
        TemporalBlockFileRepository repository = this.repository;
        // Same order as in replaceRepository: stop the background flush, then write whatever is
        // still queued.
        repository.stopQueuedFlush();
        repository.flushQueuedNow();
    }

    /**
     * Tracks a block placement (change kind: PLACED_BLOCK).
     *
     * @param region region where placed
     * @param actorUuid player who placed
     * @param replacedState snapshot of what was replaced
     * @param placedBlock block that was placed
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public TemporalBlockRecord trackPlacement(
            RegionDefinition region,
            UUID actorUuid,
            BlockState replacedState,
            Block placedBlock
    ) {
        // The default expiry is 0, and it never shortens an existing record's expiry.
        return this.trackPlacement(region, actorUuid, replacedState, placedBlock, 0L);
    }

    /**
     * Tracks a block placement (change kind: PLACED_BLOCK).
     *
     * @param region region where placed
     * @param actorUuid player who placed
     * @param replacedState snapshot of what was replaced
     * @param placedBlock block that was placed
     * @param expiresAtMillis expiration timestamp in milliseconds
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public synchronized TemporalBlockRecord trackPlacement(
            RegionDefinition region,
            UUID actorUuid,
            BlockState replacedState,
            Block placedBlock,
            long expiresAtMillis
    ) {
        // Nested synchronized calls are fine because Java monitors are reentrant.
        return trackPlacement(region, actorUuid, replacedState, placedBlock, expiresAtMillis, null);
    }

    /**
     * Tracks a block placement (change kind: PLACED_BLOCK).
     *
     * @param region region where placed
     * @param actorUuid player who placed
     * @param replacedState snapshot of what was replaced
     * @param placedBlock block that was placed
     * @param expiresAtMillis expiration timestamp in milliseconds
     * @param flowGroupId logical action flow identifier
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public synchronized TemporalBlockRecord trackPlacement(
            RegionDefinition region,
            UUID actorUuid,
            BlockState replacedState,
            Block placedBlock,
            long expiresAtMillis,
            String flowGroupId
    ) {
        if (region == null || replacedState == null || placedBlock == null) {
            throw new IllegalArgumentException("region, replacedState, and placedBlock are required");
        }
        // The position comes from the placed block, not from the replaced state.
        BlockPosition position = BlockPosition.fromBlock(placedBlock);
        BlockSnapshot replacedSnapshot = BlockSnapshotUtil.capture(replacedState);
        long createdAtMillis = System.currentTimeMillis();
        // This read happens under the manager's lock, so the add-or-replace decision cannot race
        // with other synchronized writers.
        TemporalBlockRecord existing = this.byPosition.get(position);
        TemporalBlockRecord replacement = buildPlacementRecord(
                region,
                actorUuid,
                position,
                replacedSnapshot,
                existing,
                createdAtMillis,
                expiresAtMillis,
                flowGroupId
        );
        if (existing == null) {
            add(replacement);
        } else {
            replaceTrackedRecord(existing, replacement);
        }
        // The save is queued only after the indices are updated, so the in-memory view is ahead of
        // storage until the queue flushes.
        repository.saveAsync(replacement);
        return replacement;
    }

    static TemporalBlockRecord buildPlacementRecord(
            RegionDefinition region,
            UUID actorUuid,
            BlockPosition position,
            BlockSnapshot replacedSnapshot,
            TemporalBlockRecord existing,
            long createdAtMillis,
            long expiresAtMillis
    ) {
        return buildPlacementRecord(region, actorUuid, position, replacedSnapshot, existing, createdAtMillis, expiresAtMillis, null);
    }

    static TemporalBlockRecord buildPlacementRecord(
            RegionDefinition region,
            UUID actorUuid,
            BlockPosition position,
            BlockSnapshot replacedSnapshot,
            TemporalBlockRecord existing,
            long createdAtMillis,
            long expiresAtMillis,
            String flowGroupId
    ) {
        if (region == null || position == null || replacedSnapshot == null) {
            throw new IllegalArgumentException("region, position, and replacedSnapshot are required");
        }
        // Unlike mutations, a placement takes the given actor as-is, even when null. Its createdAt
        // is always the new timestamp and its kind is always PLACED_BLOCK. Only the original
        // snapshot, flow id and the larger expiry carry over.
        BlockSnapshot originalSnapshot = existing == null
                ? replacedSnapshot
                : existing.originalSnapshot();
        String effectiveFlowGroupId = flowGroupId != null && !flowGroupId.trim().isEmpty()
                ? flowGroupId
                : existing == null ? null : existing.flowGroupId();
        long effectiveExpiresAtMillis = existing == null
                ? expiresAtMillis
                : Math.max(existing.expiresAtMillis(), expiresAtMillis);
        return new TemporalBlockRecord(
                position,
                region.key(),
                actorUuid,
                createdAtMillis,
                effectiveExpiresAtMillis,
                TemporalBlockRecord.ChangeKind.PLACED_BLOCK,
                originalSnapshot,
                effectiveFlowGroupId
        );
    }

    /**
     * Replaces an existing record with a new one, keeping all indices in sync
     * and firing lifecycle events. Must be called within a synchronized block.
     */
    private void replaceTrackedRecord(TemporalBlockRecord existing, TemporalBlockRecord replacement) {
        // The position is the same key the existing record was found under, so this put overwrites
        // it in place. Only the region bucket may need to move.
        this.byPosition.put(replacement.position(), replacement);
        // If the regionKey changed, move the position between byRegion buckets
        if (!existing.regionKey().equals(replacement.regionKey())) {
            // Remove from old region bucket
            Set<BlockPosition> oldPositions = this.byRegion.get(existing.regionKey());
            if (oldPositions != null) {
                oldPositions.remove(existing.position());
                if (oldPositions.isEmpty()) {
                    this.byRegion.remove(existing.regionKey());
                }
            }
            // Add to new region bucket
            Set<BlockPosition> newPositions = this.byRegion.computeIfAbsent(
                    replacement.regionKey(),
                    k -> Collections.newSetFromMap(new ConcurrentHashMap<>())
            );
            newPositions.add(replacement.position());
        } else {
            // regionKey unchanged — just ensure position is in the set
            Set<BlockPosition> positions = this.byRegion.get(existing.regionKey());
            if (positions != null) {
                positions.add(existing.position());
            }
        }
        // Listeners see a replacement as a removal of the old record followed by an addition of
        // the new one, in that order.
        fireRemoved(existing);
        fireAdded(replacement);
    }

    /**
     * Returns the record at the given position without building a BlockPosition from a Block.
     *
     * @param position block position to look up
     * @return the temporal block record, or null if not tracked
     */
    public TemporalBlockRecord getAt(BlockPosition position) {
        if (position == null) {
            return null;
        }
        return this.byPosition.get(position);
    }

    /**
     * Checks if a block at the given position is tracked.
     *
     * @param position block position to check
     * @return true if the block is tracked as a temporal block
     */
    public boolean isTrackedAt(BlockPosition position) {
        return getAt(position) != null;
    }

    /**
     * Tracks an original block break (change kind: BROKEN_ORIGINAL).
     *
     * @param region region where broke
     * @param actorUuid player who broke
     * @param originalBlock block that was broken
     * @param expiresAtMillis expiration timestamp in milliseconds
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public TemporalBlockRecord trackOriginalBreak(
            RegionDefinition region,
            UUID actorUuid,
            Block originalBlock,
            long expiresAtMillis
    ) {
        // The original is captured from the block's current state. If the break has already been
        // applied to the world, the captured state is the post-break one.
        return trackMutationSnapshot(
                region,
                actorUuid,
                BlockSnapshotUtil.capture(originalBlock.getState()),
                originalBlock,
                System.currentTimeMillis(),
                expiresAtMillis,
                null,
                TemporalBlockRecord.ChangeKind.BROKEN_ORIGINAL
        );
    }

    /**
     * Tracks a mutated original block cell using an original snapshot captured before the mutation.
     *
     * @param region region where mutation occurred
     * @param actorUuid player responsible (nullable)
     * @param originalSnapshot snapshot of the block before the mutation
     * @param changedBlock block that was mutated
     * @param expiresAtMillis expiration timestamp in milliseconds
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public TemporalBlockRecord trackMutationSnapshot(
            RegionDefinition region,
            UUID actorUuid,
            BlockSnapshot originalSnapshot,
            Block changedBlock,
            long expiresAtMillis
    ) {
        return trackMutationSnapshot(
                region,
                actorUuid,
                originalSnapshot,
                changedBlock,
                System.currentTimeMillis(),
                expiresAtMillis,
                null,
                TemporalBlockRecord.ChangeKind.IMPLICIT_MUTATION
        );
    }

    /**
     * Tracks a mutated original block cell using an original snapshot captured before the mutation.
     *
     * @param region region where mutation occurred
     * @param actorUuid player responsible (nullable)
     * @param originalSnapshot snapshot of the block before the mutation
     * @param changedBlock block that was mutated
     * @param expiresAtMillis expiration timestamp in milliseconds
     * @param flowGroupId logical action flow identifier
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public TemporalBlockRecord trackMutationSnapshot(
            RegionDefinition region,
            UUID actorUuid,
            BlockSnapshot originalSnapshot,
            Block changedBlock,
            long expiresAtMillis,
            String flowGroupId
    ) {
        return trackMutationSnapshot(
                region,
                actorUuid,
                originalSnapshot,
                changedBlock,
                System.currentTimeMillis(),
                expiresAtMillis,
                flowGroupId,
                TemporalBlockRecord.ChangeKind.IMPLICIT_MUTATION
        );
    }

    /**
     * Tracks a mutated original block cell using an original snapshot captured before the mutation.
     *
     * @param region region where mutation occurred
     * @param actorUuid player responsible (nullable)
     * @param originalSnapshot snapshot of the block before the mutation
     * @param changedBlock block that was mutated
     * @param observedAtMillis timestamp when the mutation was observed
     * @param expiresAtMillis expiration timestamp in milliseconds
     * @param flowGroupId logical action flow identifier
     * @param requestedChangeKind type of change (PLACED_BLOCK, BROKEN_ORIGINAL, IMPLICIT_MUTATION)
     * @return the created TemporalBlockRecord
     * @throws IllegalArgumentException if required parameters are null
     */
    public synchronized TemporalBlockRecord trackMutationSnapshot(
            RegionDefinition region,
            UUID actorUuid,
            BlockSnapshot originalSnapshot,
            Block changedBlock,
            long observedAtMillis,
            long expiresAtMillis,
            String flowGroupId,
            TemporalBlockRecord.ChangeKind requestedChangeKind
    ) {
        if (region == null || originalSnapshot == null || changedBlock == null) {
            throw new IllegalArgumentException("region, originalSnapshot, and changedBlock are required");
        }
        if (requestedChangeKind == null) {
            throw new IllegalArgumentException("requestedChangeKind");
        }
        // The position comes from the changed block. The snapshot argument only supplies the
        // original state.
        BlockPosition position = BlockPosition.fromBlock(changedBlock);
        TemporalBlockRecord existing = this.byPosition.get(position);
        TemporalBlockRecord record = buildMutationRecord(
                region,
                actorUuid,
                position,
                originalSnapshot,
                existing,
                observedAtMillis,
                expiresAtMillis,
                flowGroupId,
                requestedChangeKind
        );
        if (existing == null) {
            add(record);
        } else {
            replaceTrackedRecord(existing, record);
        }
        repository.saveAsync(record);
        return record;
    }

    static TemporalBlockRecord buildMutationRecord(
            RegionDefinition region,
            UUID actorUuid,
            BlockPosition position,
            BlockSnapshot candidateOriginalSnapshot,
            TemporalBlockRecord existing,
            long observedAtMillis,
            long expiresAtMillis,
            String flowGroupId,
            TemporalBlockRecord.ChangeKind requestedChangeKind
    ) {
        if (region == null || position == null || candidateOriginalSnapshot == null) {
            throw new IllegalArgumentException("region, position, and candidateOriginalSnapshot are required");
        }
        if (requestedChangeKind == null) {
            throw new IllegalArgumentException("requestedChangeKind");
        }
        // The first tracked original always wins. The candidate snapshot is ignored once the cell
        // is tracked, so a reset restores the state from before the earliest change, not the
        // latest.
        BlockSnapshot originalSnapshot = existing == null
                ? candidateOriginalSnapshot
                : existing.originalSnapshot();
        // createdAt never moves backward. For example, existing 9000 and observed 7000 keep 9000,
        // while observed 12000 gives 12000.
        long createdAtMillis = existing == null
                ? observedAtMillis
                : Math.max(existing.createdAt(), observedAtMillis);
        // Expiry is only ever extended. For example, existing 5000 with requested 3000 keeps 5000,
        // and a requested 0 never lowers an existing value.
        long effectiveExpiresAtMillis = existing == null
                ? expiresAtMillis
                : Math.max(existing.expiresAtMillis(), expiresAtMillis);
        // A null actor keeps the previously recorded actor instead of erasing it.
        UUID effectiveActorUuid = actorUuid != null
                ? actorUuid
                : existing != null
                    ? existing.actorUuid()
                    : null;
        // A null or whitespace-only flow id counts as absent and inherits the existing record's
        // flow id.
        String effectiveFlowGroupId = flowGroupId != null && !flowGroupId.trim().isEmpty()
                ? flowGroupId
                : existing == null ? null : existing.flowGroupId();
        // A cell that was first tracked as a placement stays PLACED_BLOCK through later mutations,
        // so a placed block that is then broken or changed keeps its placement kind. Only
        // untracked cells, or cells tracked with another kind, take the requested kind.
        TemporalBlockRecord.ChangeKind effectiveChangeKind = existing != null && existing.isPlacedBlockChange()
                ? TemporalBlockRecord.ChangeKind.PLACED_BLOCK
                : requestedChangeKind;
        return new TemporalBlockRecord(
                position,
                region.key(),
                effectiveActorUuid,
                createdAtMillis,
                effectiveExpiresAtMillis,
                effectiveChangeKind,
                originalSnapshot,
                effectiveFlowGroupId
        );
    }

    /**
     * Discards a temporal block record by removing it from tracking and deleting from storage.
     *
     * @param record record to discard
     */
    public void discard(TemporalBlockRecord record) {
        if (record == null) {
            return;
        }
        // Storage is deleted only when this call actually removed the record, so a stale or
        // already-removed record leaves storage untouched.
        if (removeTracked(record)) {
            repository.deleteAsync(record);
        }
    }

    /**
     * Discards a temporal block at the given position if tracked.
     *
     * @param position block position to discard
     */
    public void discardAt(BlockPosition position) {
        if (position == null) {
            return;
        }
        // This read is unlocked. removeTracked rechecks that the record is still current before
        // removing it.
        TemporalBlockRecord record = this.byPosition.get(position);
        if (record != null) {
            discard(record);
        }
    }

    /**
     * Discards a temporal block at the given block location if tracked.
     *
     * @param block block to discard
     */
    public void discardBlock(Block block) {
        if (block == null) {
            return;
        }
        discardAt(BlockPosition.fromBlock(block));
    }

    /**
     * Atomically removes a record from tracking if it is still the record tracked at its position.
     * Fires lifecycle event on success.
     *
     * @param record record to remove
     * @return true if the record was tracked and removed
     */
    private synchronized boolean removeTracked(TemporalBlockRecord record) {
        // The two-argument remove only succeeds while this exact record is still mapped at its
        // position. A stale record from an earlier unlocked read therefore cannot evict a newer
        // replacement, and returning false keeps callers from deleting it from storage.
        if (!this.byPosition.remove(record.position(), record)) {
            return false;
        }
        Set<BlockPosition> positions = this.byRegion.get(record.regionKey());
        if (positions != null) {
            positions.remove(record.position());
            // Empty buckets are dropped so byRegion holds no empty sets. recordsForRegion treats a
            // missing bucket and an empty one alike.
            if (positions.isEmpty()) {
                this.byRegion.remove(record.regionKey());
            }
        }
        fireRemoved(record);
        return true;
    }

    /**
     * Returns the record for a block, or null if not tracked.
     *
     * @param block block to query
     * @return temporal block record, or null
     */
    public TemporalBlockRecord get(Block block) {
        return byPosition.get(BlockPosition.fromBlock(block));
    }

    /**
     * Checks if a block is tracked as a temporal block.
     *
     * @param block block to query
     * @return true if block is tracked
     */
    public boolean isTracked(Block block) {
        return get(block) != null;
    }

    /** Loads all persisted records from the repository. */
    public List<TemporalBlockRecord> loadRecoveredRecords() {
        return repository.loadAll();
    }

    /**
     * Assigns the given expiry to tracked placement records that have none.
     *
     * @param defaultExpiresAtMillis expiration timestamp to apply to untimed placements
     * @return number of placement records updated
     */
    public synchronized int ensurePlacedBlocksHaveExpiry(long defaultExpiresAtMillis) {
        // A non-positive default changes nothing and reports zero updates.
        if (defaultExpiresAtMillis <= 0L) {
            return 0;
        }
        int updated = 0;
        // This iterates over a copied list, so replacing entries in byPosition during the loop is
        // allowed. byRegion is not touched here. The lock keeps other writers from tracking or
        // discarding a record between the copy and its replacement.
        for (TemporalBlockRecord record : allRecords()) {
            // Only placements without an expiry are updated. Broken or mutated originals are left
            // as they are.
            if (record == null || !record.isPlacedBlockChange() || record.hasExpiry()) {
                continue;
            }
            TemporalBlockRecord replacement = record.withExpiresAtMillis(defaultExpiresAtMillis);
            this.byPosition.put(record.position(), replacement);
            repository.saveAsync(replacement);
            fireRemoved(record);
            fireAdded(replacement);
            updated++;
        }
        return updated;
    }

    /**
     * Synchronously flushes all in-memory records to storage.
     *
     * <p>Behavior: queues every tracked record for saving and then flushes the
     * queue immediately. The background flush is not stopped by this call —
     * only {@link #shutdownStorage()} stops it.</p>
     */
    public void flush() {
        TemporalBlockFileRepository repository = this.repository;
        // ConcurrentHashMap iteration is weakly consistent, so records added or removed during
        // this loop may or may not be queued.
        for (TemporalBlockRecord record : this.byPosition.values()) {
            repository.queueSave(record);
        }
        repository.flushQueuedNow();
    }

    /**
     * Adds a record to all indices. Must be called within a synchronized block
     * or when exclusive access is guaranteed. Fires lifecycle event.
     */
    private void add(TemporalBlockRecord record) {
        this.byPosition.put(record.position(), record);
        Set<BlockPosition> positions = this.byRegion.get(record.regionKey());
        if (positions == null) {
            // concurrent set backed by a ConcurrentHashMap so operations on the Set are thread-safe
            positions = Collections.newSetFromMap(new ConcurrentHashMap<>());
            // get-then-put is safe here only because callers hold the manager's lock.
            this.byRegion.put(record.regionKey(), positions);
        }
        positions.add(record.position());
        fireAdded(record);
    }

    /**
     * Returns all tracked temporal block records.
     */
    public List<TemporalBlockRecord> allRecords() {
        // This is a copy. Later tracking changes are not reflected in it, and changing it does not
        // affect the manager.
        return new ArrayList<>(this.byPosition.values());
    }

    /**
     * Marks a record as reset: removes from tracking and deletes from persistent storage.
     * Does the same thing as {@link #discard(TemporalBlockRecord)}.
     *
     * @param record record to mark reset
     */
    public void markReset(TemporalBlockRecord record) {
        if (record == null) {
            return;
        }
        // Same rule as discard: delete from storage only when the in-memory removal succeeded.
        if (removeTracked(record)) {
            repository.deleteAsync(record);
        }
    }

    /**
     * Returns all tracked records in a specific region.
     *
     * @param region region to query
     * @return list of records (never null)
     */
    public List<TemporalBlockRecord> recordsForRegion(RegionDefinition region) {
        if (region == null) {
            return Collections.emptyList();
        }
        Set<BlockPosition> positions = this.byRegion.get(region.key());
        if (positions == null || positions.isEmpty()) {
            return Collections.emptyList();
        }
        List<TemporalBlockRecord> records = new ArrayList<>(positions.size());
        // A position can leave byPosition between the two reads, so missing records are skipped
        // rather than added as null.
        for (BlockPosition position : positions) {
            TemporalBlockRecord record = this.byPosition.get(position);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Returns the count of tracked temporal blocks in a region.
     *
     * @param region region to query
     */
    public int countForRegion(RegionDefinition region) {
        return recordsForRegion(region).size();
    }

    /**
     * Returns all tracked records belonging to the provided world name.
     *
     * @param worldName world name to filter by (must be non-empty)
     * @return list of records in that world (never null)
     */
    public List<TemporalBlockRecord> recordsForWorld(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<TemporalBlockRecord> records = new ArrayList<>();
        for (TemporalBlockRecord record : this.byPosition.values()) {
            if (record == null) {
                continue;
            }
            // Calling equals on the argument means a record whose world is null is skipped instead
            // of throwing.
            if (!worldName.equals(record.position().world())) {
                continue;
            }
            records.add(record);
        }
        return records;
    }

    /**
     * Adds a recovered record to all indices.
     * Only adds if the position is not already tracked.
     *
     * @param record recovered record to add
     */
    public void addRecovered(TemporalBlockRecord record) {
        if (record == null) {
            return;
        }
        // Keep the record already tracked at this position
        if (this.byPosition.containsKey(record.position())) {
            return;
        }
        add(record);
    }

    public boolean hasRecordInSubChunk(SubChunkKey key) {
        return countRecordsInSubChunk(key) > 0;
    }

    public int countRecordsInSubChunk(SubChunkKey key) {
        if (key == null) {
            return 0;
        }
        int count = 0;
        // This scans every tracked record, so its cost grows with the total count, not with the
        // size of the section.
        for (TemporalBlockRecord record : this.byPosition.values()) {
            if (record == null || record.position() == null) {
                continue;
            }
            BlockPosition position = record.position();
            if (!key.world().equals(position.world())) {
                continue;
            }
            // floorDiv rounds toward negative infinity, so negative coordinates map to the right
            // section. For example, x = -1 gives -1 (plain division would give 0), x = 15 gives 0
            // and x = 16 gives 1.
            if (Math.floorDiv(position.x(), TemporalSubChunkSnapshot.EDGE_LENGTH) != key.subChunkX()
                    || Math.floorDiv(position.y(), TemporalSubChunkSnapshot.EDGE_LENGTH) != key.subChunkY()
                    || Math.floorDiv(position.z(), TemporalSubChunkSnapshot.EDGE_LENGTH) != key.subChunkZ()) {
                continue;
            }
            count++;
        }
        return count;
    }
}
