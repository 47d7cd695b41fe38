/*
 * Records, for one cube of the SubChunkKey grid and one region, which of its 4096 blocks are
 * tracked and what each tracked block was originally. Positions are flattened to an index by
 * index(), and every per-position method checks that index against VOLUME. The included and
 * authoritative sets are kept apart, and a volatile pendingScan flag can be set and cleared with
 * its changes visible across threads.
 */
package com.dalnenex.smpregions.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compact metadata for one 16x16x16 subchunk.
 *
 * <p>Tracks which positions are included, which are authoritative, and the original block
 * snapshot for each included position, where a missing snapshot means the original was air.</p>
 */
public final class TemporalSubChunkSnapshot {
    public static final int EDGE_LENGTH = 16;
    public static final int VOLUME = EDGE_LENGTH * EDGE_LENGTH * EDGE_LENGTH;

    /**
     * Shared answer returned by expectedSnapshot for every position whose stored original is null.
     */
    private static final BlockSnapshot AIR_SNAPSHOT = new BlockSnapshot(
            "AIR",
            (byte) 0,
            null,
            null,
            new String[0]);

    private final SubChunkKey key;
    private final String regionKey;
    private final long capturedAtMillis;
    private final BitSet included;
    private final BitSet authoritative;
    private final BlockSnapshot[] originals;
    /**
     * Volatile so a change made on one thread is seen by the next read on another.
     */
    private volatile boolean pendingScan;

    public TemporalSubChunkSnapshot(SubChunkKey key, String regionKey, long capturedAtMillis) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }
        if (regionKey == null || regionKey.trim().isEmpty()) {
            throw new IllegalArgumentException("regionKey");
        }
        this.key = key;
        this.regionKey = regionKey;
        this.capturedAtMillis = capturedAtMillis;
        this.included = new BitSet(VOLUME);
        this.authoritative = new BitSet(VOLUME);
        this.originals = new BlockSnapshot[VOLUME];
    }

    public boolean pendingScan() {
        return this.pendingScan;
    }

    /**
     * Returns true only when this call turned the flag from false to true, so a caller can tell
     * whether it was the one to set it; clearPendingScan mirrors this for clearing.
     */
    public boolean markPendingScan() {
        if (this.pendingScan) {
            return false;
        }
        this.pendingScan = true;
        return true;
    }

    public boolean clearPendingScan() {
        if (!this.pendingScan) {
            return false;
        }
        this.pendingScan = false;
        return true;
    }

    public void setPendingScan(boolean pendingScan) {
        this.pendingScan = pendingScan;
    }

    public SubChunkKey key() {
        return key;
    }

    public String regionKey() {
        return regionKey;
    }

    public long capturedAtMillis() {
        return capturedAtMillis;
    }

    /**
     * Marking a position included never clears it again; including air and including a null
     * snapshot both leave the stored original null.
     */
    public void includeAir(int index) {
        validateIndex(index);
        included.set(index);
        originals[index] = null;
    }

    public void includeSnapshot(int index, BlockSnapshot snapshot) {
        validateIndex(index);
        included.set(index);
        originals[index] = snapshot;
    }

    public boolean isIncluded(int index) {
        validateIndex(index);
        return included.get(index);
    }

    /**
     * Also true for positions that were never included, because their slot in originals is null as
     * well.
     */
    public boolean isOriginalAir(int index) {
        validateIndex(index);
        return originals[index] == null;
    }

    public BlockSnapshot expectedSnapshot(int index) {
        validateIndex(index);
        BlockSnapshot snapshot = originals[index];
        return snapshot == null ? AIR_SNAPSHOT : snapshot;
    }

    /**
     * Does not mark the position included, so authoritative and included indexes can differ.
     */
    public void markAuthoritative(int index) {
        validateIndex(index);
        authoritative.set(index);
    }

    public boolean isAuthoritative(int index) {
        validateIndex(index);
        return authoritative.get(index);
    }

    public List<Integer> authoritativeIndexes() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int index = authoritative.nextSetBit(0); index >= 0; index = authoritative.nextSetBit(index + 1)) {
            indexes.add(Integer.valueOf(index));
        }
        return indexes;
    }

    /**
     * Has the same effect as includeSnapshot; replaceOriginalWithAir likewise matches includeAir.
     */
    public void replaceOriginal(int index, BlockSnapshot snapshot) {
        validateIndex(index);
        included.set(index);
        originals[index] = snapshot;
    }

    public void replaceOriginalWithAir(int index) {
        validateIndex(index);
        included.set(index);
        originals[index] = null;
    }

    public static int index(int localX, int localY, int localZ) {
        if (localX < 0 || localX > 15 || localY < 0 || localY > 15 || localZ < 0 || localZ > 15) {
            throw new IllegalArgumentException("local coordinates must be 0..15");
        }
        // Y takes the high bits, then Z, then X: local (x=3, y=2, z=1) gives 2*256 + 1*16 + 3 =
        // 531, so indexes run 0 to 4095.
        return (localY << 8) | (localZ << 4) | localX;
    }

    public List<Integer> includedIndexes() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int index = included.nextSetBit(0); index >= 0; index = included.nextSetBit(index + 1)) {
            indexes.add(Integer.valueOf(index));
        }
        return indexes;
    }

    /**
     * Walks included positions in ascending index order and skips air, so the returned map keeps
     * that order and leaves out positions whose original was air.
     */
    public Map<Integer, BlockSnapshot> nonAirOriginals() {
        Map<Integer, BlockSnapshot> values = new LinkedHashMap<Integer, BlockSnapshot>();
        for (int index = included.nextSetBit(0); index >= 0; index = included.nextSetBit(index + 1)) {
            BlockSnapshot snapshot = originals[index];
            if (snapshot != null) {
                values.put(Integer.valueOf(index), snapshot);
            }
        }
        return values;
    }

    private static void validateIndex(int index) {
        if (index < 0 || index >= VOLUME) {
            throw new IllegalArgumentException("index");
        }
    }
}
