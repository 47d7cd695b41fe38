/*
 * Commits a block change as permanent one tick after it happens, unless by then the block matches
 * its before-snapshot again. scheduleCommit first takes a PermanentMutationFence lease on the
 * position, so the position reads as protected during the delay, and it drops pending temporal
 * candidates there. The delayed region task compares the current block with the snapshot. If it
 * differs, the task invalidates queued resets, candidates and temporal records, then stores the
 * new state through the sub-chunk scan service. The lease is released on both paths of the task.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;
import org.bukkit.block.Block;

public final class PermanentBlockMutationService {
    private final FoliaAPI foliaAPI;
    private final PermanentMutationFence fence;
    private final TemporalBlockMutationCandidateService candidateService;
    private final ResetQueueService resetQueueService;
    private final TemporalBlockManager temporalBlockManager;
    private final TemporalSubChunkScanService subChunkScanService;

    public PermanentBlockMutationService(FoliaAPI foliaAPI,
                                         PermanentMutationFence fence,
                                         TemporalBlockMutationCandidateService candidateService,
                                         ResetQueueService resetQueueService,
                                         TemporalBlockManager temporalBlockManager,
                                         TemporalSubChunkScanService subChunkScanService) {
        // All six collaborators are required; any null fails construction at once.
        if (foliaAPI == null || fence == null || candidateService == null || resetQueueService == null
            || temporalBlockManager == null || subChunkScanService == null) {
            throw new IllegalArgumentException("dependencies");
        }
        this.foliaAPI = foliaAPI;
        this.fence = fence;
        this.candidateService = candidateService;
        this.resetQueueService = resetQueueService;
        this.temporalBlockManager = temporalBlockManager;
        this.subChunkScanService = subChunkScanService;
    }

    public void scheduleCommit(Block block, BlockSnapshot beforeSnapshot) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }
        if (beforeSnapshot == null) {
            throw new IllegalArgumentException("beforeSnapshot");
        }

        final BlockPosition position = BlockPosition.fromBlock(block);
        // Acquired before scheduling; a later acquire on the same position replaces this token,
        // and then this lease's release removes nothing.
        final PermanentMutationFence.Lease lease = fence.acquire(position);
        // Pending candidates are discarded right away and again in the task, so none can be
        // applied between scheduling and commit.
        candidateService.discardPending(position);

        final Location location = block.getLocation();
        // getAndSet(null) in the task means the lease is released at most once, even if the task
        // ran twice.
        final AtomicReference<PermanentMutationFence.Lease> leaseRef = new AtomicReference<PermanentMutationFence.Lease>(lease);
        // Runs on the scheduler for the region owning this location, with a delay of 1 tick.
        foliaAPI.runRegionLater(location, new Runnable() {
            @Override
            public void run() {
                PermanentMutationFence.Lease currentLease = leaseRef.getAndSet(null);
                if (currentLease == null) {
                    return;
                }

                Block currentBlock = location.getBlock();
                // A block already back to its earlier state needs no permanent snapshot.
                if (BlockSnapshotUtil.matchesBlockState(currentBlock, beforeSnapshot)) {
                    fence.release(currentLease);
                    return;
                }

                // The finally block releases the lease even if one of these steps throws, so the
                // position cannot stay protected forever.
                try {
                    resetQueueService.invalidatePending(position);
                    candidateService.discardPending(position);
                    temporalBlockManager.discardAt(position);
                    subChunkScanService.commitPermanentSnapshotNow(currentBlock);
                } finally {
                    fence.release(currentLease);
                }
            }
        }, 1L);
    }
}
