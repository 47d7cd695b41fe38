/*
 * Holds one mutable state object per player UUID in a concurrent map, created lazily by
 * getOrCreate and dropped by remove or clearAll. Two kinds of transient data live on that state: a
 * blocked pearl attempt, whose age is checked against a configured limit on every read, and a
 * cache of resolved flags keyed by flag name and tied to a region-manager revision and a location.
 * resolveCachedPlayerFlag consults that cache before falling back to RegionManager.resolveState,
 * and the bulk clear methods let callers discard cached results for every tracked player at once.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.SMPRegionPlayerState;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SMPRegionPlayerStateService {

    private final ConcurrentHashMap<UUID, SMPRegionPlayerState> states = new ConcurrentHashMap<UUID, SMPRegionPlayerState>();
    private final long blockedPearlAttemptMaxAgeMillis;

    public SMPRegionPlayerStateService(long blockedPearlAttemptMaxAgeMillis) {
        // Clamped to at least 1 ms, so a zero or negative setting still gives a positive age
        // limit.
        this.blockedPearlAttemptMaxAgeMillis = Math.max(1L, blockedPearlAttemptMaxAgeMillis);
    }

    public SMPRegionPlayerState getOrCreate(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        // computeIfAbsent creates the state atomically, so concurrent callers for the same UUID
        // receive the same instance.
        return states.computeIfAbsent(playerId, SMPRegionPlayerState::new);
    }

    public SMPRegionPlayerState getOrCreate(Player player) {
        if (player == null) {
            return null;
        }
        return getOrCreate(player.getUniqueId());
    }

    /**
     * Unlike getOrCreate this never creates state, so readers and clearers do not add entries for
     * players who have none.
     */
    public SMPRegionPlayerState getIfPresent(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        return states.get(playerId);
    }

    public SMPRegionPlayerState.BlockedPearlAttempt getActiveBlockedPearlAttempt(Player player) {
        if (player == null) {
            return null;
        }
        SMPRegionPlayerState state = getIfPresent(player.getUniqueId());
        if (state == null || !state.hasBlockedPearlAttempt()) {
            return null;
        }
        SMPRegionPlayerState.BlockedPearlAttempt attempt = state.blockedPearlAttempt();
        if (attempt == null) {
            return null;
        }
        // Expiry is judged lazily at read time against the current wall clock; an expired attempt
        // is cleared from the state so later reads do not see it.
        if (attempt.isExpired(System.currentTimeMillis(), blockedPearlAttemptMaxAgeMillis)) {
            state.clearBlockedPearlAttempt();
            return null;
        }
        return attempt;
    }

    /**
     * Same lookup as getActiveBlockedPearlAttempt, including clearing an expired attempt, but
     * without consuming a damage check.
     */
    public SMPRegionPlayerState.BlockedPearlAttempt peekBlockedPearlAttempt(Player player) {
        return getActiveBlockedPearlAttempt(player);
    }

    public SMPRegionPlayerState.BlockedPearlAttempt consumeBlockedPearlAttemptCheck(Player player) {
        SMPRegionPlayerState.BlockedPearlAttempt attempt = getActiveBlockedPearlAttempt(player);
        if (attempt == null) {
            return null;
        }
        // Uses up one damage check on the attempt; the attempt itself stays on the state until it
        // expires or is cleared.
        attempt.consumeDamageCheck();
        return attempt;
    }

    public void markBlockedPearlAttempt(Player player,
                                        Location from,
                                        Location to,
                                        Location rollback,
                                        int remainingDamageChecks) {
        SMPRegionPlayerState state = getOrCreate(player);
        if (state == null) {
            return;
        }
        // The timestamp taken here starts the age window that getActiveBlockedPearlAttempt checks
        // against blockedPearlAttemptMaxAgeMillis.
        state.setBlockedPearlAttempt(from, to, rollback, System.currentTimeMillis(), remainingDamageChecks);
    }

    public void clearBlockedPearlAttempt(Player player) {
        SMPRegionPlayerState state = player == null ? null : getIfPresent(player.getUniqueId());
        if (state == null) {
            return;
        }
        state.clearBlockedPearlAttempt();
    }

    public void invalidateResolvedFlags(Player player) {
        SMPRegionPlayerState state = player == null ? null : getIfPresent(player.getUniqueId());
        if (state == null) {
            return;
        }
        // Resets only the cached flag location; the resolved-flag and build-mode caches are left
        // for the bulk methods below.
        state.setCachedFlagLocation(null);
    }

    /**
     * Also drops build-mode decisions; clearBuildModeDecisionCaches drops only those and leaves the
     * flag cache.
     */
    public void clearResolvedFlagCaches() {
        for (SMPRegionPlayerState state : states.values()) {
            state.clearResolvedFlagCache();
            state.clearBuildModeDecisionCache();
        }
    }

    public void clearBuildModeDecisionCaches() {
        for (SMPRegionPlayerState state : states.values()) {
            state.clearBuildModeDecisionCache();
        }
    }

    /**
     * Does for every player what invalidateResolvedFlags does for one, plus
     * clearResolvedFlagCaches.
     */
    public void clearAllTransientResolutionState() {
        for (SMPRegionPlayerState state : states.values()) {
            state.setCachedFlagLocation(null);
            state.clearResolvedFlagCache();
            state.clearBuildModeDecisionCache();
        }
    }

    public FlagState resolveCachedPlayerFlag(Player player,
                                             Location location,
                                             String key,
                                             RegionManager regionManager) {
        // Any missing input, including a location without a world, yields null rather than a
        // resolved state.
        if (location == null || location.getWorld() == null || key == null || regionManager == null) {
            return null;
        }
        // Without a player there is no cache to use, so the flag is resolved directly on every
        // call.
        if (player == null) {
            return regionManager.resolveState(location, key);
        }
        SMPRegionPlayerState state = getOrCreate(player);
        if (state == null) {
            return regionManager.resolveState(location, key);
        }
        // The revision is applied before the location check and the lookup, so the cache is bound
        // to the manager's current revision before anything is read from it.
        long revision = regionManager.revision();
        state.ensureResolvedFlagRevision(revision);
        // The location is re-set only when it differs, so repeated calls at the same location
        // leave it untouched.
        if (!state.matchesCachedFlagLocation(location)) {
            state.setCachedFlagLocation(location);
        }
        // Presence is tested apart from the value, so a null result stored below can still count
        // as a hit instead of being resolved again.
        if (state.hasCachedResolvedFlag(key)) {
            return state.getCachedResolvedFlag(key);
        }
        FlagState resolved = regionManager.resolveState(location, key);
        state.putCachedResolvedFlag(key, resolved);
        return resolved;
    }

    public void remove(UUID playerId) {
        if (playerId == null) {
            return;
        }
        states.remove(playerId);
    }

    public void remove(Player player) {
        if (player == null) {
            return;
        }
        remove(player.getUniqueId());
    }

    /**
     * Drops every player's state, including any pending pearl attempt and cached flags.
     */
    public void clearAll() {
        states.clear();
    }
}
