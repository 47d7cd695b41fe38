/*
 * Keeps per-player runtime data for one UUID: a pending blocked pearl attempt, resolved flag
 * states tied to the block last checked, a build-mode decision tied to either a region signature
 * or a block position, and the last heal and feed times. A block change or a new caller-supplied
 * revision invalidates the caches, and a cooldown also ages out build-mode decisions. Cache and
 * timestamp methods synchronize on this object; the pearl-attempt methods do not.
 */
package com.dalnenex.smpregions.model;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

public final class SMPRegionPlayerState {

    /**
     * Only the damage-check countdown changes after construction. The constructor keeps the given
     * Location objects without copying, and the accessors hand out clones.
     */
    public static final class BlockedPearlAttempt {
        private final Location from;
        private final Location to;
        private final Location rollback;
        private final long createdAtMillis;
        private int remainingDamageChecks;

        public BlockedPearlAttempt(Location from, Location to, Location rollback, long createdAtMillis,
                int remainingDamageChecks) {
            this.from = from;
            this.to = to;
            this.rollback = rollback;
            this.createdAtMillis = createdAtMillis;
            this.remainingDamageChecks = Math.max(0, remainingDamageChecks);
        }

        public Location from() {
            return from == null ? null : from.clone();
        }

        public Location to() {
            return to == null ? null : to.clone();
        }

        public Location rollback() {
            return rollback == null ? null : rollback.clone();
        }

        public long createdAtMillis() {
            return createdAtMillis;
        }

        public int remainingDamageChecks() {
            return remainingDamageChecks;
        }

        /**
         * Decrements but never below zero and returns what is left: starting at 2, successive
         * calls return 1, 0, 0.
         */
        public int consumeDamageCheck() {
            if (remainingDamageChecks > 0) {
                remainingDamageChecks--;
            }
            return remainingDamageChecks;
        }

        /**
         * Looks only at the to and from worlds, not the rollback point.
         */
        public boolean matchesWorld(Location location) {
            if (location == null || location.getWorld() == null) {
                return false;
            }

            if (to != null && to.getWorld() != null && to.getWorld().equals(location.getWorld())) {
                return true;
            }

            return from != null && from.getWorld() != null && from.getWorld().equals(location.getWorld());
        }

        /**
         * Strictly greater: created at 1000 with maxAgeMillis 500, the attempt is live at 1500 and
         * expired at 1501.
         */
        public boolean isExpired(long nowMillis, long maxAgeMillis) {
            return (nowMillis - createdAtMillis) > maxAgeMillis;
        }

        /**
         * True if the location is within radius of any stored point in the same world, trying
         * rollback, then to, then from.
         */
        public boolean matchesLocation(Location location, double radius) {
            return matchesRadius(rollback, location, radius)
                    || matchesRadius(to, location, radius)
                    || matchesRadius(from, location, radius);
        }

        private boolean matchesRadius(Location anchor, Location location, double radius) {
            if (anchor == null || location == null || anchor.getWorld() == null || location.getWorld() == null) {
                return false;
            }

            if (!anchor.getWorld().equals(location.getWorld())) {
                return false;
            }

            // Comparing squared distances avoids a square root: radius 3 accepts a distanceSquared
            // of 9 or less.
            double radiusSquared = radius * radius;
            return anchor.distanceSquared(location) <= radiusSquared;
        }
    }

    private final UUID playerId;
    /**
     * Returned by reference, so consumeDamageCheck on the returned object changes the stored
     * attempt.
     */
    private BlockedPearlAttempt blockedPearlAttempt;
    /**
     * Read only while cachedFlagLocationSet is true. Every path sets or clears the two together,
     * which lets matchesCachedFlagLocation use the name without a null check.
     */
    private String cachedFlagWorldName;
    private int cachedFlagBlockX;
    private int cachedFlagBlockY;
    private int cachedFlagBlockZ;
    private boolean cachedFlagLocationSet;
    /**
     * A build-mode decision is keyed either by region signature or by world name plus block
     * coordinates. Each setter nulls the other key, so only the kind stored last can be reported
     * fresh.
     */
    private String cachedBuildModeRegionSignature;
    private String cachedBuildModeWorldName;
    private int cachedBuildModeFeetBlockX;
    private int cachedBuildModeFeetBlockY;
    private int cachedBuildModeFeetBlockZ;
    private int cachedBuildModeSupportBlockX;
    private int cachedBuildModeSupportBlockY;
    private int cachedBuildModeSupportBlockZ;
    private long cachedBuildModeCheckedAtMillis;
    private Boolean cachedBuildModeCanBuild;
    /**
     * Values may be null, so hasCachedResolvedFlag tells a cached null result apart from a key
     * never resolved.
     */
    private final HashMap<String, FlagState> cachedResolvedFlags = new HashMap<>();
    /**
     * Long.MIN_VALUE means no revision seen; clearing either cache resets its revision to it.
     */
    private long cachedResolvedFlagRevision = Long.MIN_VALUE;
    private long cachedBuildModeRevision = Long.MIN_VALUE;
    private long lastRegionHealAtMillis;
    private long lastRegionFeedAtMillis;

    public SMPRegionPlayerState(UUID playerId) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
    }

    public UUID playerId() {
        return playerId;
    }

    public void setBlockedPearlAttempt(Location from, Location to, Location rollback, long createdAtMillis,
            int remainingDamageChecks) {
        // Clones the arguments so the caller's later changes to them do not move the stored
        // points; any earlier attempt is replaced.
        this.blockedPearlAttempt = new BlockedPearlAttempt(cloneLocation(from), cloneLocation(to),
                cloneLocation(rollback), createdAtMillis, remainingDamageChecks);
    }

    public BlockedPearlAttempt blockedPearlAttempt() {
        return blockedPearlAttempt;
    }

    public boolean hasBlockedPearlAttempt() {
        return blockedPearlAttempt != null;
    }

    public void clearBlockedPearlAttempt() {
        this.blockedPearlAttempt = null;
    }

    /**
     * Compares the world by name and the position by block: 10.2, 64.0, -3.5 and 10.9, 64.7, -3.1
     * both fall in block 10, 64, -4.
     */
    public synchronized boolean matchesCachedFlagLocation(Location location) {
        if (!cachedFlagLocationSet || location == null || location.getWorld() == null) {
            return false;
        }

        return cachedFlagWorldName.equals(location.getWorld().getName())
                && cachedFlagBlockX == location.getBlockX()
                && cachedFlagBlockY == location.getBlockY()
                && cachedFlagBlockZ == location.getBlockZ();
    }

    /**
     * Staying in the same block keeps the resolved flags; a new block or null discards them.
     * Clearing also resets the stored revision, so a later ensureResolvedFlagRevision with a real
     * revision would drop this location again. The revision check must come first.
     */
    public synchronized void setCachedFlagLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            this.cachedFlagLocationSet = false;
            this.cachedFlagWorldName = null;
            clearResolvedFlagCache();
            return;
        }

        if (matchesCachedFlagLocation(location)) {
            return;
        }

        this.cachedFlagWorldName = location.getWorld().getName();
        this.cachedFlagBlockX = location.getBlockX();
        this.cachedFlagBlockY = location.getBlockY();
        this.cachedFlagBlockZ = location.getBlockZ();
        this.cachedFlagLocationSet = true;
        clearResolvedFlagCache();
    }

    public synchronized FlagState getCachedResolvedFlag(String key) {
        return key == null ? null : cachedResolvedFlags.get(normalizeKey(key));
    }

    public synchronized boolean hasCachedResolvedFlag(String key) {
        return key != null && cachedResolvedFlags.containsKey(normalizeKey(key));
    }

    public synchronized void putCachedResolvedFlag(String key, FlagState state) {
        if (key == null) {
            return;
        }

        cachedResolvedFlags.put(normalizeKey(key), state);
    }

    public synchronized void clearResolvedFlagCache() {
        this.cachedResolvedFlagRevision = Long.MIN_VALUE;
        this.cachedResolvedFlags.clear();
    }

    /**
     * A matching revision does nothing; any other value drops both the resolved flags and the
     * cached location. A first call with Long.MIN_VALUE therefore changes nothing.
     */
    public synchronized void ensureResolvedFlagRevision(long revision) {
        if (this.cachedResolvedFlagRevision == revision) {
            return;
        }

        this.cachedResolvedFlagRevision = revision;
        this.cachedFlagLocationSet = false;
        this.cachedFlagWorldName = null;
        this.cachedResolvedFlags.clear();
    }

    /**
     * Fresh while less than cooldownMillis has passed: checked at 1000 with cooldown 250, it is
     * fresh at 1249 and stale at 1250. A negative cooldown counts as zero, leaving the decision
     * stale unless nowMillis is before the check time.
     */
    public synchronized boolean hasFreshBuildModeDecision(String regionSignature, long nowMillis, long cooldownMillis) {
        if (regionSignature == null || cachedBuildModeCanBuild == null) {
            return false;
        }

        if (!regionSignature.equals(cachedBuildModeRegionSignature)) {
            return false;
        }

        return nowMillis - cachedBuildModeCheckedAtMillis < Math.max(0L, cooldownMillis);
    }

    /**
     * The support block is one lower than the feet only within 0.01 above a block boundary: y 64.0
     * gives feet 64 and support floor(63.99) = 63, while y 64.5 gives 64 for both.
     */
    public synchronized boolean hasFreshBuildModeLocationDecision(Location location, long nowMillis,
            long cooldownMillis) {
        if (location == null || location.getWorld() == null || cachedBuildModeCanBuild == null) {
            return false;
        }

        if (nowMillis - cachedBuildModeCheckedAtMillis >= Math.max(0L, cooldownMillis)) {
            return false;
        }

        return cachedBuildModeWorldName != null
                && cachedBuildModeWorldName.equals(location.getWorld().getName())
                && cachedBuildModeFeetBlockX == location.getBlockX()
                && cachedBuildModeFeetBlockY == location.getBlockY()
                && cachedBuildModeFeetBlockZ == location.getBlockZ()
                && cachedBuildModeSupportBlockX == location.getBlockX()
                && cachedBuildModeSupportBlockY == blockCoordinate(location.getY() - 0.01D)
                && cachedBuildModeSupportBlockZ == location.getBlockZ();
    }

    /**
     * False both for a stored false and for no decision, so read it only after a freshness check
     * succeeds.
     */
    public synchronized boolean cachedBuildModeCanBuild() {
        return cachedBuildModeCanBuild != null && cachedBuildModeCanBuild.booleanValue();
    }

    public synchronized void setBuildModeDecision(String regionSignature, boolean canBuild, long checkedAtMillis) {
        this.cachedBuildModeRegionSignature = regionSignature;
        this.cachedBuildModeWorldName = null;
        this.cachedBuildModeCanBuild = Boolean.valueOf(canBuild);
        this.cachedBuildModeCheckedAtMillis = checkedAtMillis;
    }

    public synchronized void setBuildModeLocationDecision(Location location, boolean canBuild, long checkedAtMillis) {
        if (location == null || location.getWorld() == null) {
            clearBuildModeDecisionCache();
            return;
        }

        this.cachedBuildModeRegionSignature = null;
        this.cachedBuildModeWorldName = location.getWorld().getName();
        this.cachedBuildModeFeetBlockX = location.getBlockX();
        this.cachedBuildModeFeetBlockY = location.getBlockY();
        this.cachedBuildModeFeetBlockZ = location.getBlockZ();
        this.cachedBuildModeSupportBlockX = location.getBlockX();
        this.cachedBuildModeSupportBlockY = blockCoordinate(location.getY() - 0.01D);
        this.cachedBuildModeSupportBlockZ = location.getBlockZ();
        this.cachedBuildModeCanBuild = Boolean.valueOf(canBuild);
        this.cachedBuildModeCheckedAtMillis = checkedAtMillis;
    }

    public synchronized void clearBuildModeDecisionCache() {
        this.cachedBuildModeRevision = Long.MIN_VALUE;
        this.cachedBuildModeRegionSignature = null;
        this.cachedBuildModeWorldName = null;
        this.cachedBuildModeFeetBlockX = 0;
        this.cachedBuildModeFeetBlockY = 0;
        this.cachedBuildModeFeetBlockZ = 0;
        this.cachedBuildModeSupportBlockX = 0;
        this.cachedBuildModeSupportBlockY = 0;
        this.cachedBuildModeSupportBlockZ = 0;
        this.cachedBuildModeCanBuild = null;
        this.cachedBuildModeCheckedAtMillis = 0L;
    }

    /**
     * A decision stored through the overload without a revision keeps whatever revision was there
     * before, which is Long.MIN_VALUE after a clear.
     */
    public synchronized boolean hasFreshBuildModeLocationDecision(Location location, long nowMillis,
            long cooldownMillis, long revision) {
        if (cachedBuildModeRevision != revision) {
            return false;
        }

        return hasFreshBuildModeLocationDecision(location, nowMillis, cooldownMillis);
    }

    /**
     * The revision is stored first. If the location is null, the delegate clears the cache and
     * resets the revision to Long.MIN_VALUE, discarding the value just set.
     */
    public synchronized void setBuildModeLocationDecision(Location location, boolean canBuild, long checkedAtMillis,
            long revision) {
        this.cachedBuildModeRevision = revision;
        setBuildModeLocationDecision(location, canBuild, checkedAtMillis);
    }

    public synchronized long lastRegionHealAtMillis() {
        return lastRegionHealAtMillis;
    }

    public synchronized void setLastRegionHealAtMillis(long value) {
        this.lastRegionHealAtMillis = value;
    }

    public synchronized long lastRegionFeedAtMillis() {
        return lastRegionFeedAtMillis;
    }

    public synchronized void setLastRegionFeedAtMillis(long value) {
        this.lastRegionFeedAtMillis = value;
    }

    private Location cloneLocation(Location location) {
        return location == null ? null : location.clone();
    }

    private String normalizeKey(String key) {
        return key.trim().toLowerCase();
    }

    /**
     * Math.floor rounds negatives down: -0.5 gives -1, where a plain cast would give 0.
     */
    private int blockCoordinate(double value) {
        return (int) Math.floor(value);
    }
}
