/*
 * Tracks block positions that have a permanent mutation in flight, holding one lease per position
 * tagged with a unique token. acquire replaces any earlier lease at that position. release removes
 * the entry only while it still holds that lease's token, so a late release of an old lease cannot
 * lift a newer one. ConcurrentHashMap and AtomicLong let these calls come from several threads.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.BlockPosition;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PermanentMutationFence {
    private final ConcurrentHashMap<BlockPosition, Long> leases = new ConcurrentHashMap<BlockPosition, Long>();
    /**
     * Tokens start at 1 and rise by one per acquire, shared across all positions.
     */
    private final AtomicLong tokenSource = new AtomicLong(1L);

    public Lease acquire(BlockPosition position) {
        if (position == null) {
            throw new IllegalArgumentException("position");
        }
        long token = tokenSource.getAndIncrement();
        // Replaces any earlier token. For example, acquiring twice gives tokens 1 and 2, and
        // releasing token 1 leaves the position protected under token 2.
        leases.put(position, Long.valueOf(token));
        return new Lease(position, token);
    }

    public boolean isProtected(BlockPosition position) {
        if (position == null) {
            return false;
        }
        return leases.containsKey(position);
    }

    public void release(Lease lease) {
        if (lease == null || lease.position == null) {
            return;
        }
        // The two-argument remove deletes the entry only if it still maps to this token.
        leases.remove(lease.position, Long.valueOf(lease.token));
    }

    /**
     * After clear, the release of any lease issued earlier finds no matching entry and does
     * nothing.
     */
    public void clear() {
        leases.clear();
    }

    public static final class Lease {
        private final BlockPosition position;
        private final long token;

        Lease(BlockPosition position, long token) {
            if (position == null) {
                throw new IllegalArgumentException("position");
            }
            this.position = position;
            this.token = token;
        }

        BlockPosition position() {
            return position;
        }

        long token() {
            return token;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Lease)) {
                return false;
            }
            Lease that = (Lease) other;
            // Two leases are equal only when both position and token match.
            return position.equals(that.position) && token == that.token;
        }

        @Override
        public int hashCode() {
            int result = position.hashCode();
            result = 31 * result + (int) (token ^ (token >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Lease{position=" + position + ", token=" + token + "}";
        }
    }
}
