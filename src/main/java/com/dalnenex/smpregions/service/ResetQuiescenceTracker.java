/*
 * Keeps a per-block-position count of outstanding holds: acquire raises each given position by
 * one, release lowers it, and contains reports whether any hold remains. Every public method
 * synchronizes on the instance, so the map is only touched under that lock.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.BlockPosition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ResetQuiescenceTracker {

    private final Map<BlockPosition, Integer> counts = new HashMap<>();

    synchronized void acquire(Iterable<BlockPosition> positions) {
        adjust(positions, 1);
    }

    synchronized void release(Iterable<BlockPosition> positions) {
        adjust(positions, -1);
    }

    synchronized boolean contains(BlockPosition position) {
        return position != null && counts.containsKey(position);
    }

    synchronized void clear() {
        counts.clear();
    }

    private void adjust(Iterable<BlockPosition> positions, int delta) {
        if (positions == null) {
            return;
        }
        // Duplicates within one call collapse to one, so a position listed twice in acquire gains
        // only 1, and a matching release takes only 1 away; null entries are skipped.
        Set<BlockPosition> uniquePositions = new HashSet<>();
        for (BlockPosition position : positions) {
            if (position != null) {
                uniquePositions.add(position);
            }
        }
        for (BlockPosition position : uniquePositions) {
            Integer current = counts.get(position);
            if (delta > 0) {
                counts.put(position, current == null ? 1 : current + 1);
                continue;
            }
            if (current == null) {
                continue;
            }
            // A count of 1 is removed rather than stored as 0, so contains turns false when the
            // last hold is released; releasing a position that was never acquired is ignored.
            if (current <= 1) {
                counts.remove(position);
            } else {
                counts.put(position, current - 1);
            }
        }
    }
}
