/*
 * Turns block changes that may have happened in temporal regions into tracked temporal blocks, but
 * only after a delayed check confirms the change. Each capture entry point resolves a context
 * (region, actor, flow group, expiry), snapshots the block as a baseline and offers it to a
 * bounded candidate queue. The queue returns a sequence number, and a verification is then
 * scheduled on the block's region thread. That verification compares the live block with the
 * baseline and either drops the candidate or records the mutation through the temporal block
 * manager. Region lookups for positions without a source record go through a short-lived
 * per-position cache tied to the region manager's revision.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.model.TemporalBlockRecord.ChangeKind;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class TemporalBlockMutationCandidateService {
    private static final int HARD_MAX_PENDING_CANDIDATES = 8192;
    /**
     * Size at which cacheContext first purges stale entries and, if the cache is still full,
     * empties it.
     */
    private static final int HARD_MAX_CONTEXT_CACHE = 4096;
    /**
     * A cached context is reused for at most one second after it was resolved, and only while the
     * region manager's revision is unchanged.
     */
    private static final long CONTEXT_CACHE_TTL_MILLIS = 1_000L;

    private final SMPRegions plugin;
    private final FoliaAPI foliaAPI;
    private final RegionManager regionManager;
    private final TemporalBlockManager temporalBlockManager;
    private final PermanentMutationFence fence;
    private final TemporalMutationCandidateQueue candidates;
    /**
     * Also stores negative results as non-trackable entries, so repeated captures at positions
     * where no region allows tracking skip the region lookup.
     */
    private final Map<BlockPosition, CachedContext> contextCache = new ConcurrentHashMap<>();

    public TemporalBlockMutationCandidateService(SMPRegions plugin, FoliaAPI foliaAPI,
        RegionManager regionManager, TemporalBlockManager temporalBlockManager, PermanentMutationFence fence) {
        if (plugin == null || foliaAPI == null || regionManager == null || temporalBlockManager == null
            || fence == null) {
            // Every collaborator is required; a missing one fails at construction rather than
            // later during a capture.
            throw new IllegalArgumentException("dependencies");
        }
        this.plugin = plugin;
        this.foliaAPI = foliaAPI;
        this.regionManager = regionManager;
        this.temporalBlockManager = temporalBlockManager;
        this.fence = fence;
        this.candidates = new TemporalMutationCandidateQueue(HARD_MAX_PENDING_CANDIDATES);
    }

    /**
     * Verifications that are already scheduled and run after this find no current candidate and
     * return without tracking anything.
     */
    public void stop() {
        candidates.clear();
        contextCache.clear();
    }

    /**
     * Drops both the queued candidate and the cached context for one position, so a later capture
     * there starts from a fresh lookup.
     */
    void discardPending(BlockPosition position) {
        if (position == null) {
            return;
        }
        candidates.remove(position);
        contextCache.remove(position);
    }

    /**
     * All blocks share one session, so a block listed twice is captured once, and every candidate
     * gets the same observation time and the plugin's default expiry deadline.
     */
    public void captureCandidates(Iterable<Block> blocks, TemporalBlockRecord sourceRecord) {
        if (blocks == null) {
            return;
        }
        CaptureSession session = new CaptureSession(System.currentTimeMillis(), plugin.temporalExpiryDeadlineMillis());
        for (Block block : blocks) {
            captureCandidate(block, sourceRecord, session, ChangeKind.IMPLICIT_MUTATION);
        }
    }

    /**
     * Captures each moved block's position and the position one step along the push direction.
     * Because the session deduplicates positions, a destination that is itself another moved block
     * is snapshotted only once, at its first appearance.
     */
    public void capturePistonExtend(List<Block> movedBlocks, BlockFace direction) {
        if (movedBlocks == null || movedBlocks.isEmpty()) {
            return;
        }
        CaptureSession session = new CaptureSession(System.currentTimeMillis(), plugin.temporalExpiryDeadlineMillis());
        for (Block moved : movedBlocks) {
            if (moved == null) {
                continue;
            }
            captureCandidate(moved, null, session, ChangeKind.IMPLICIT_MUTATION);
            if (direction != null) {
                captureCandidate(moved.getRelative(direction), null, session, ChangeKind.IMPLICIT_MUTATION);
            }
        }
    }

    /**
     * Single-block form with its own session and the default expiry deadline.
     */
    public void captureCandidate(Block block, TemporalBlockRecord sourceRecord) {
        captureCandidate(block, sourceRecord,
            new CaptureSession(System.currentTimeMillis(), plugin.temporalExpiryDeadlineMillis()),
            ChangeKind.IMPLICIT_MUTATION);
    }

    /**
     * Skips region lookup, because the caller supplies region, actor, flow group, expiry and
     * change kind. A null or disabled region, or a missing change kind, skips the capture.
     */
    public void captureExplicitCandidate(Block block, RegionDefinition region, UUID actorUuid,
        long expiresAtMillis, String flowGroupId, ChangeKind changeKind) {
        if (block == null || region == null || !region.enabled() || changeKind == null) {
            return;
        }
        captureCandidateWithContext(block,
            new CandidateContext(region, actorUuid, flowGroupId, expiresAtMillis),
            new CaptureSession(System.currentTimeMillis(), expiresAtMillis),
            changeKind);
    }

    /**
     * Only the target block is captured. Its context comes from the source, so the flow keeps the
     * source's actor, flow group and expiry.
     */
    public void captureFlowCandidate(Block source, Block target) {
        if (source == null || target == null) {
            return;
        }
        long nowMillis = System.currentTimeMillis();
        BlockPosition targetPosition = BlockPosition.fromBlock(target);
        CandidateContext context = resolveFlowContext(source, targetPosition, nowMillis);
        if (context == null) {
            return;
        }
        captureCandidateWithContext(target, context,
            new CaptureSession(nowMillis, context.expiresAtMillis),
            ChangeKind.IMPLICIT_MUTATION);
    }

    /**
     * The context comes from the source record when one is given, otherwise from the position's
     * applicable regions; a null context ends the capture in captureCandidateWithContext.
     */
    private void captureCandidate(Block block, TemporalBlockRecord sourceRecord, CaptureSession session,
        ChangeKind changeKind) {
        if (block == null || session == null) {
            return;
        }
        CandidateContext context = resolveContext(BlockPosition.fromBlock(block), sourceRecord, session.nowMillis,
            session.expiresAtMillis);
        captureCandidateWithContext(block, context, session, changeKind);
    }

    // Flow inherits its context from a tracked or queued source block, else from the target's regions.
    private CandidateContext resolveFlowContext(Block source, BlockPosition targetPosition, long nowMillis) {
        // A tracked source whose region is gone or disabled yields null, which stops the capture
        // instead of falling back to the queue or to the target's regions.
        TemporalBlockRecord trackedSource = temporalBlockManager.get(source);
        if (trackedSource != null) {
            RegionDefinition region = regionManager.regionByKey(trackedSource.regionKey());
            if (region == null || !region.enabled()) {
                return null;
            }
            return new CandidateContext(region, trackedSource.actorUuid(), trackedSource.flowGroupId(),
                trackedSource.expiresAtMillis());
        }
        // A source that is only a pending candidate still passes on its region, actor, flow group
        // and expiry.
        Optional<TemporalMutationCandidateQueue.Candidate> queuedSource = candidates.current(BlockPosition.fromBlock(source));
        if (queuedSource.isPresent()) {
            TemporalMutationCandidateQueue.Candidate candidate = queuedSource.get();
            return new CandidateContext(candidate.region(), candidate.actorUuid(), candidate.flowGroupId(),
                candidate.expiresAtMillis());
        }
        // With no source context, the target gets a region-only context (no actor or flow group)
        // and the default deadline.
        return resolveContext(targetPosition, null, nowMillis, plugin.temporalExpiryDeadlineMillis());
    }

    private void captureCandidateWithContext(Block block, CandidateContext context, CaptureSession session,
        ChangeKind changeKind) {
        if (block == null || context == null || session == null || changeKind == null) {
            return;
        }
        BlockPosition position = BlockPosition.fromBlock(block);
        // The session check runs before the fence check and the snapshot, so a duplicate position
        // within one capture costs nothing further.
        if (position == null || !session.markSeen(position)) {
            return;
        }
        if (fence.isProtected(position)) {
            return;
        }
        // The record tracked here at capture time is stored with the candidate, and verification
        // later requires that very object, by identity, to still be present.
        TemporalBlockRecord expectedTrackedRecord = temporalBlockManager.getAt(position);
        BlockSnapshot originalSnapshot = BlockSnapshotUtil.capture(block.getState());
        Optional<TemporalMutationCandidateQueue.Candidate> candidate = candidates.offer(position, originalSnapshot,
            context.expiresAtMillis, session.nowMillis, context.actorUuid, context.flowGroupId, context.region,
            expectedTrackedRecord, changeKind);
        // An empty result means the queue took no candidate, so no verification is scheduled.
        if (!candidate.isPresent()) {
            return;
        }
        // The sequence identifies this offer. If a later offer at the same position replaces it,
        // this scheduled check sees a different sequence and does nothing, leaving the work to the
        // newer offer's own check.
        long sequence = candidate.get().sequence();
        // Verification runs on the block's region thread after the configured delay in ticks, so
        // the change has time to take place.
        foliaAPI.runRegionLater(block.getLocation(), new Runnable() {
            @Override
            public void run() {
                verify(position, sequence);
            }
        }, plugin.settings().temporalRestoreVerificationDelayTicks());
    }

    private CandidateContext resolveContext(BlockPosition position, TemporalBlockRecord sourceRecord, long nowMillis,
        long expiresAtMillis) {
        if (position == null) {
            return null;
        }
        // A source record overrides any region lookup. Its expiry is used when positive; a record
        // expiry of 0 falls back to the caller's deadline.
        if (sourceRecord != null) {
            RegionDefinition sourceRegion = regionManager.regionByKey(sourceRecord.regionKey());
            if (sourceRegion == null || !sourceRegion.enabled()) {
                return null;
            }
            return new CandidateContext(sourceRegion, sourceRecord.actorUuid(), sourceRecord.flowGroupId(),
                sourceRecord.expiresAtMillis() > 0L ? sourceRecord.expiresAtMillis() : expiresAtMillis);
        }
        // The revision is read before the lookup and stored with the result, so a region change
        // during the lookup makes the entry mismatch on the next read.
        long revision = regionManager.revision();
        CachedContext cached = contextCache.get(position);
        if (cached != null && cached.matches(revision, nowMillis)) {
            // Cached entries keep only the region and the actor; the expiry comes from this call
            // and the flow group is always null.
            return cached.toCandidateContext(expiresAtMillis);
        }
        CandidateContext resolved = resolveUncachedContext(position, expiresAtMillis);
        cacheContext(position, resolved, revision, nowMillis);
        return resolved;
    }

    private CandidateContext resolveUncachedContext(BlockPosition position, long expiresAtMillis) {
        List<RegionDefinition> applicable = regionManager.applicable(position.world(), position.x(), position.y(),
            position.z());
        if (applicable == null || applicable.isEmpty()) {
            return null;
        }
        FlagState placeState = regionManager.resolveState(applicable, "temporal-block-place");
        FlagState breakState = regionManager.resolveState(applicable, "temporal-block-break");
        // A position where only the break flag resolves to ALLOW still qualifies; if neither flag
        // resolves to ALLOW, nothing is tracked there.
        if (placeState != FlagState.ALLOW && breakState != FlagState.ALLOW) {
            return null;
        }
        // Tracking uses the first region in the list returned by the region manager.
        RegionDefinition region = applicable.get(0);
        if (region == null || !region.enabled()) {
            return null;
        }
        return new CandidateContext(region, null, null, expiresAtMillis);
    }

    // Negative results are cached too; when full, stale entries are purged first, then everything.
    private void cacheContext(BlockPosition position, CandidateContext context, long revision, long nowMillis) {
        if (position == null) {
            return;
        }
        // Example: with 4096 entries, entries that are past their lifetime or from an old revision
        // go first; if all 4096 are still valid, the whole cache is cleared before the put.
        if (contextCache.size() >= HARD_MAX_CONTEXT_CACHE) {
            purgeContextCache(nowMillis, revision);
        }
        if (contextCache.size() >= HARD_MAX_CONTEXT_CACHE) {
            contextCache.clear();
        }
        // The lifetime counts from the capture time, so an entry written at t=5000 matches through
        // t=6000.
        contextCache.put(position, CachedContext.from(context, revision, nowMillis + CONTEXT_CACHE_TTL_MILLIS));
    }

    private void purgeContextCache(long nowMillis, long currentRevision) {
        for (Map.Entry<BlockPosition, CachedContext> entry : contextCache.entrySet()) {
            CachedContext cached = entry.getValue();
            if (cached == null || !cached.matches(currentRevision, nowMillis)) {
                // The two-argument remove deletes the entry only if it still holds the value just
                // checked, so an entry refreshed in the meantime survives.
                contextCache.remove(entry.getKey(), cached);
            }
        }
    }

    // Runs after the delay: tracks the block only if it actually changed from the captured baseline.
    private void verify(BlockPosition position, long expectedSequence) {
        // After stop or discardPending there is no current candidate left to verify.
        Optional<TemporalMutationCandidateQueue.Candidate> currentCandidate = candidates.current(position);
        if (!currentCandidate.isPresent()) {
            return;
        }
        TemporalMutationCandidateQueue.Candidate candidate = currentCandidate.get();
        if (!isCurrentSequence(candidate.sequence(), expectedSequence)) {
            return;
        }
        // A candidate that is too old is dropped without looking at the block.
        if (isExpiredCandidate(candidate)) {
            candidates.removeIfCurrent(position, candidate);
            return;
        }
        Location location = position.toLocation();
        if (location == null || location.getWorld() == null) {
            return;
        }
        Block block = location.getBlock();
        TemporalBlockRecord existing = temporalBlockManager.getAt(position);
        // This is an identity check: any replacement, removal or new tracking of the record since
        // capture drops the candidate.
        if (!isExpectedTrackedRecord(existing, candidate.expectedTrackedRecord())) {
            candidates.removeIfCurrent(position, candidate);
            return;
        }
        // The block is unchanged since capture, so the candidate is dropped. Only the check that
        // wins the removal may discard the expected record, only if that record is still the one
        // present, and only when the block is back to that record's original, with nothing left
        // to restore.
        if (BlockSnapshotUtil.matchesBlockState(block, candidate.baseline())) {
            if (candidates.removeIfCurrent(position, candidate)
                && isExpectedTrackedRecord(temporalBlockManager.getAt(position), candidate.expectedTrackedRecord())
                && candidate.expectedTrackedRecord() != null
                && BlockSnapshotUtil.matchesBlockState(block, candidate.expectedTrackedRecord().originalSnapshot())) {
                temporalBlockManager.discard(candidate.expectedTrackedRecord());
            }
            return;
        }
        // The fence and the region are checked again here because either may have changed during
        // the delay.
        if (fence.isProtected(position)) {
            return;
        }
        RegionDefinition candidateRegion = candidate.region();
        RegionDefinition region = candidateRegion == null ? null : regionManager.regionByKey(candidateRegion.key());
        if (region == null || !region.enabled()) {
            return;
        }
        // Only a caller that wins this removal goes on to track, so one candidate is never tracked
        // twice.
        if (!candidates.removeIfCurrent(position, candidate)) {
            return;
        }
        // Pending reset work at this position is invalidated before the new mutation is tracked.
        plugin.resetQueueService().invalidatePending(position);
        // The baseline and observation time from capture are passed along with the live block,
        // rather than a snapshot taken now.
        TemporalBlockRecord record = temporalBlockManager.trackMutationSnapshot(region, candidate.actorUuid(),
            candidate.baseline(), block, candidate.observedAtMillis(), candidate.expiresAtMillis(),
            candidate.flowGroupId(), candidate.changeKind());
        // The sub-chunk scan service may be absent; when it is present, it is told about the new
        // record.
        if (plugin.temporalSubChunkScanService() != null) {
            plugin.temporalSubChunkScanService().markPending(record);
        }
    }

    private boolean isExpiredCandidate(TemporalMutationCandidateQueue.Candidate candidate) {
        // The timeout is configured in ticks and converted at 50 ms per tick, with at least one
        // tick: 40 ticks gives 2000 ms, and 0 ticks gives 50 ms.
        long maxAgeMillis = Math.max(1, plugin.settings().temporalRestorePendingCandidateTimeoutTicks()) * 50L;
        return System.currentTimeMillis() - candidate.observedAtMillis() > maxAgeMillis;
    }

    static boolean isExpectedTrackedRecord(TemporalBlockRecord current, TemporalBlockRecord expected) {
        // Reference equality, so a different record object counts as a change even if its contents
        // look the same.
        return current == expected;
    }

    static boolean isCurrentSequence(long current, long expected) {
        return current == expected;
    }

    /**
     * Scope of one capture call: one timestamp and one deadline for every candidate, plus the
     * positions already handled in that call.
     */
    private static final class CaptureSession {
        private final long nowMillis;
        private final long expiresAtMillis;
        private final Set<BlockPosition> seen = new HashSet<>();

        private CaptureSession(long nowMillis, long expiresAtMillis) {
            this.nowMillis = nowMillis;
            this.expiresAtMillis = expiresAtMillis;
        }

        private boolean markSeen(BlockPosition position) {
            // Returns false for null or for a position already seen, which makes the caller skip
            // it.
            return position != null && seen.add(position);
        }
    }

    /**
     * What a candidate inherits: its region, an optional actor and flow group, and the expiry
     * deadline it is offered with.
     */
    private static final class CandidateContext {
        private final RegionDefinition region;
        private final UUID actorUuid;
        private final String flowGroupId;
        private final long expiresAtMillis;

        private CandidateContext(RegionDefinition region, UUID actorUuid, String flowGroupId, long expiresAtMillis) {
            this.region = region;
            this.actorUuid = actorUuid;
            this.flowGroupId = flowGroupId;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * Cached outcome of a region lookup, where trackable false records that no context applied.
     * Here expiresAtMillis is the cache entry's own lifetime, not a block expiry.
     */
    private static final class CachedContext {
        private final boolean trackable;
        private final RegionDefinition region;
        private final UUID actorUuid;
        private final long revision;
        private final long expiresAtMillis;

        private CachedContext(boolean trackable, RegionDefinition region, UUID actorUuid, long revision,
            long expiresAtMillis) {
            this.trackable = trackable;
            this.region = region;
            this.actorUuid = actorUuid;
            this.revision = revision;
            this.expiresAtMillis = expiresAtMillis;
        }

        private static CachedContext from(CandidateContext context, long revision, long expiresAtMillis) {
            if (context == null) {
                return new CachedContext(false, null, null, revision, expiresAtMillis);
            }
            return new CachedContext(true, context.region, context.actorUuid, revision, expiresAtMillis);
        }

        private boolean matches(long currentRevision, long nowMillis) {
            return revision == currentRevision && nowMillis <= expiresAtMillis;
        }

        private CandidateContext toCandidateContext(long candidateExpiresAtMillis) {
            // A negative entry returns null, so a cached miss behaves exactly like a fresh miss.
            if (!trackable || region == null) {
                return null;
            }
            return new CandidateContext(region, actorUuid, null, candidateExpiresAtMillis);
        }
    }
}
