/*
 * Keeps at most one pending block-change candidate per block position, with a capacity on how many
 * distinct positions it holds. offer wraps the caller's observation in a Candidate and either
 * stores it under a new sequence number or merges it into the entry already held for that
 * position. It returns what was stored, or empty when the queue rejects it. Callers read entries
 * with current and can later drop one with removeIfCurrent. That call removes the entry only if it
 * is still the exact instance they read, so a merge made in between survives.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

final class TemporalMutationCandidateQueue {
    /**
     * Static, so sequence numbers rise across every queue instance, and each accepted offer, new
     * or merged, draws a fresh one.
     */
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();

    private final int capacity;
    private final ConcurrentMap<BlockPosition, Candidate> candidates = new ConcurrentHashMap<BlockPosition, Candidate>();

    TemporalMutationCandidateQueue(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity");
        }
        this.capacity = capacity;
    }

    Optional<Candidate> offer(
            BlockPosition position,
            BlockSnapshot baseline,
            long expiresAtMillis,
            long observedAtMillis,
            UUID actorUuid,
            String flowGroupId,
            RegionDefinition region,
            TemporalBlockRecord expectedTrackedRecord,
            TemporalBlockRecord.ChangeKind changeKind) {
        // Only position and change kind are required; the remaining arguments may be null or
        // non-positive and are handled by merge.
        if (position == null || changeKind == null) {
            return Optional.empty();
        }

        Candidate incoming = new Candidate(
                position,
                baseline,
                expiresAtMillis,
                observedAtMillis,
                actorUuid,
                flowGroupId,
                region,
                expectedTrackedRecord,
                changeKind,
                0L
        );
        // A one-element array lets the lambda report what it stored; it stays null when compute
        // declines to insert, which becomes the empty result.
        Candidate[] accepted = new Candidate[1];
        // Serializing offers keeps two new positions from both passing the size check against the
        // same count and pushing the map past capacity.
        synchronized (candidates) {
            candidates.compute(position, (ignored, current) -> {
                // A new position is rejected once the queue is full; existing entries are still merged.
                if (current == null && candidates.size() >= capacity) {
                    return null;
                }

                // Example: with capacity 2 and positions A and B held, an offer for C returns
                // empty, while an offer for A merges and gets a new, higher sequence.
                Candidate replacement = current == null
                        ? incoming.withSequence(NEXT_SEQUENCE.incrementAndGet())
                        : current.merge(incoming, NEXT_SEQUENCE.incrementAndGet());
                accepted[0] = replacement;
                return replacement;
            });
        }
        return Optional.ofNullable(accepted[0]);
    }

    Optional<Candidate> current(BlockPosition position) {
        return position == null ? Optional.empty() : Optional.ofNullable(candidates.get(position));
    }

    /**
     * Candidate does not override equals, so this removes only the very instance passed in; since
     * merge always builds a new instance, a merge since the caller's read makes this return false.
     */
    boolean removeIfCurrent(BlockPosition position, Candidate candidate) {
        return position != null && candidate != null && candidates.remove(position, candidate);
    }

    void remove(BlockPosition position) {
        if (position != null) {
            candidates.remove(position);
        }
    }

    void clear() {
        candidates.clear();
    }

    /**
     * Counts distinct positions, the quantity that capacity bounds.
     */
    int size() {
        return candidates.size();
    }

    /**
     * Immutable; every change, including assigning a sequence, produces a new instance, which is
     * what makes identity-based removal meaningful.
     */
    static final class Candidate {
        private final BlockPosition position;
        private final BlockSnapshot baseline;
        private final long expiresAtMillis;
        private final long observedAtMillis;
        private final UUID actorUuid;
        private final String flowGroupId;
        private final RegionDefinition region;
        private final TemporalBlockRecord expectedTrackedRecord;
        private final TemporalBlockRecord.ChangeKind changeKind;
        /**
         * Zero only on the unstored incoming candidate; stored candidates carry a counter value of
         * at least 1.
         */
        private final long sequence;

        private Candidate(
                BlockPosition position,
                BlockSnapshot baseline,
                long expiresAtMillis,
                long observedAtMillis,
                UUID actorUuid,
                String flowGroupId,
                RegionDefinition region,
                TemporalBlockRecord expectedTrackedRecord,
                TemporalBlockRecord.ChangeKind changeKind,
                long sequence) {
            this.position = position;
            this.baseline = baseline;
            this.expiresAtMillis = expiresAtMillis;
            this.observedAtMillis = observedAtMillis;
            this.actorUuid = actorUuid;
            this.flowGroupId = flowGroupId;
            this.region = region;
            this.expectedTrackedRecord = expectedTrackedRecord;
            this.changeKind = changeKind;
            this.sequence = sequence;
        }

        private Candidate withSequence(long nextSequence) {
            return new Candidate(
                    this.position,
                    this.baseline,
                    this.expiresAtMillis,
                    this.observedAtMillis,
                    this.actorUuid,
                    this.flowGroupId,
                    this.region,
                    this.expectedTrackedRecord,
                    this.changeKind,
                    nextSequence
            );
        }

        // Incoming non-null values win; the expected record and change kind always come from the incoming candidate.
        private Candidate merge(Candidate incoming, long nextSequence) {
            // Position is never replaced, since merges happen only for the same map key;
            // observedAt keeps the previous value when the incoming one is zero or negative.
            return new Candidate(
                    this.position,
                    incoming.baseline == null ? this.baseline : incoming.baseline,
                    maxPositiveExpiry(
                            incoming.expiresAtMillis,
                            this.expiresAtMillis,
                            incoming.expectedTrackedRecord == null ? 0L : incoming.expectedTrackedRecord.expiresAtMillis()
                    ),
                    incoming.observedAtMillis > 0L ? incoming.observedAtMillis : this.observedAtMillis,
                    incoming.actorUuid == null ? this.actorUuid : incoming.actorUuid,
                    incoming.flowGroupId == null ? this.flowGroupId : incoming.flowGroupId,
                    incoming.region == null ? this.region : incoming.region,
                    incoming.expectedTrackedRecord,
                    incoming.changeKind,
                    nextSequence
            );
        }

        // Largest positive expiry of the three, or the incoming expiry if none is positive.
        private static long maxPositiveExpiry(long incomingExpiry, long previousExpiry, long expectedTrackedExpiry) {
            long positiveMaximum = Math.max(
                    Math.max(incomingExpiry > 0L ? incomingExpiry : 0L, previousExpiry > 0L ? previousExpiry : 0L),
                    expectedTrackedExpiry > 0L ? expectedTrackedExpiry : 0L
            );
            // Example: incoming 0, previous 5000, tracked 7000 gives 7000; incoming -1 with
            // previous and tracked both 0 gives -1, the incoming value unchanged.
            return positiveMaximum > 0L ? positiveMaximum : incomingExpiry;
        }

        BlockPosition position() {
            return this.position;
        }

        BlockSnapshot baseline() {
            return this.baseline;
        }

        long expiresAtMillis() {
            return this.expiresAtMillis;
        }

        long observedAtMillis() {
            return this.observedAtMillis;
        }

        UUID actorUuid() {
            return this.actorUuid;
        }

        String flowGroupId() {
            return this.flowGroupId;
        }

        RegionDefinition region() {
            return this.region;
        }

        TemporalBlockRecord expectedTrackedRecord() {
            return this.expectedTrackedRecord;
        }

        TemporalBlockRecord.ChangeKind changeKind() {
            return this.changeKind;
        }

        /**
         * Higher values were accepted later, across all queues, so comparing sequences orders
         * offers.
         */
        long sequence() {
            return this.sequence;
        }
    }
}
