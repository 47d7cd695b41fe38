/*
 * Holds one tracked block change: where it happened, which region and actor it belongs to, when it
 * was made, an optional expiry, what kind of change it was and the block snapshot from before it.
 * The record is immutable; the constructor normalizes the expiry and the flow group, and
 * withExpiresAtMillis yields a modified copy rather than changing this one. The shorter
 * constructors fill in no flow group and, for the shortest, no expiry.
 */
package com.dalnenex.smpregions.model;

import java.util.Locale;
import java.util.UUID;

public final class TemporalBlockRecord {
    public enum ChangeKind {
        PLACED_BLOCK,
        BROKEN_ORIGINAL,
        IMPLICIT_MUTATION;

        /**
         * Reads a stored kind leniently: surrounding spaces are trimmed, hyphens become
         * underscores and case is ignored, so " broken-original " maps to BROKEN_ORIGINAL, while
         * null, blank or unknown text falls back to PLACED_BLOCK instead of failing.
         */
        public static ChangeKind fromStorage(String value) {
            if (value == null || value.trim().isEmpty()) {
                return PLACED_BLOCK;
            }
            String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
            try {
                return valueOf(normalized);
            } catch (IllegalArgumentException exception) {
                return PLACED_BLOCK;
            }
        }
    }

    private final BlockPosition position;
    private final String regionKey;
    private final UUID actorUuid;
    private final long createdAt;
    private final long expiresAtMillis;
    private final ChangeKind changeKind;
    private final BlockSnapshot originalSnapshot;
    private final String flowGroupId;

    public TemporalBlockRecord(BlockPosition position, String regionKey, UUID actorUuid, long createdAt,
            long expiresAtMillis, ChangeKind changeKind, BlockSnapshot originalSnapshot, String flowGroupId) {
        // position, a non-blank regionKey, changeKind and originalSnapshot are required; actorUuid
        // is not checked and may be null.
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        if (regionKey == null || regionKey.trim().isEmpty()) {
            throw new IllegalArgumentException("regionKey");
        }
        if (changeKind == null) {
            throw new IllegalArgumentException("changeKind");
        }
        if (originalSnapshot == null) {
            throw new IllegalArgumentException("originalSnapshot");
        }
        this.position = position;
        this.regionKey = regionKey;
        this.actorUuid = actorUuid;
        this.createdAt = createdAt;
        // Any zero or negative expiry is stored as 0, which hasExpiry reads as no expiry at all.
        this.expiresAtMillis = expiresAtMillis > 0L ? expiresAtMillis : 0L;
        this.changeKind = changeKind;
        this.originalSnapshot = originalSnapshot;
        // A blank flow group is stored as null so hasFlowGroup needs only a null check; other
        // values are kept trimmed.
        this.flowGroupId = flowGroupId == null || flowGroupId.trim().isEmpty() ? null : flowGroupId.trim();
    }

    public TemporalBlockRecord(BlockPosition position, String regionKey, UUID actorUuid, long createdAt,
            long expiresAtMillis, ChangeKind changeKind, BlockSnapshot originalSnapshot) {
        this(position, regionKey, actorUuid, createdAt, expiresAtMillis, changeKind, originalSnapshot, null);
    }

    public TemporalBlockRecord(BlockPosition position, String regionKey, UUID actorUuid, long createdAt,
            ChangeKind changeKind, BlockSnapshot originalSnapshot) {
        this(position, regionKey, actorUuid, createdAt, 0L, changeKind, originalSnapshot);
    }

    public BlockPosition position() {
        return position;
    }

    public String regionKey() {
        return regionKey;
    }

    public UUID actorUuid() {
        return actorUuid;
    }

    public long createdAt() {
        return createdAt;
    }

    public long expiresAtMillis() {
        return expiresAtMillis;
    }

    public String flowGroupId() {
        return flowGroupId;
    }

    public boolean hasFlowGroup() {
        return flowGroupId != null;
    }

    public boolean hasExpiry() {
        return expiresAtMillis > 0L;
    }

    /**
     * The expiry moment itself counts as expired: with expiresAtMillis 5000, isExpired(5000) is
     * true and isExpired(4999) false; a record without expiry never expires.
     */
    public boolean isExpired(long nowMillis) {
        return hasExpiry() && nowMillis >= expiresAtMillis;
    }

    public ChangeKind changeKind() {
        return changeKind;
    }

    public boolean isPlacedBlockChange() {
        return changeKind == ChangeKind.PLACED_BLOCK;
    }

    public boolean isOriginalBreakChange() {
        return changeKind == ChangeKind.BROKEN_ORIGINAL;
    }

    public boolean isImplicitMutationChange() {
        return changeKind == ChangeKind.IMPLICIT_MUTATION;
    }

    /**
     * Runs the new value through the main constructor, so passing 0 or a negative number yields a
     * copy with no expiry.
     */
    public TemporalBlockRecord withExpiresAtMillis(long expiresAtMillis) {
        return new TemporalBlockRecord(
                position,
                regionKey,
                actorUuid,
                createdAt,
                expiresAtMillis,
                changeKind,
                originalSnapshot,
                flowGroupId);
    }

    public BlockSnapshot originalSnapshot() {
        return originalSnapshot;
    }
}
