/*
 * Keeps one short-lived snapshot per player, keyed by UUID, of velocity, fall distance, impact
 * origin and optional source entity, taken when an impact is armed. Later hooks fetch it through
 * getActive, which evicts it once it is older than maxAgeMillis. They mark velocity or knockback
 * as cancelled on the returned object and use canClearNow to decide when to call clear. Arming
 * again for the same player replaces the earlier snapshot with fresh flags.
 */
package com.dalnenex.smpregions.service;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Short-lived defence against wind-charge impacts.
 *
 * <p>The service stores the player's pre-impact state for a short time so that
 * later velocity and knockback hooks can recognise and cancel the impact.</p>
 */
public final class WindChargeImpactShieldService {

    /**
     * Grace period after arming during which a state stays useful for follow-up hooks unless both
     * cancellations already happened; it is independent of maxAgeMillis.
     */
    private static final long FOLLOWUP_HOOK_WINDOW_MILLIS = 250L;

    private final ConcurrentHashMap<UUID, ShieldState> states = new ConcurrentHashMap<>();
    private final long maxAgeMillis;

    public WindChargeImpactShieldService(long maxAgeMillis) {
        // A zero or negative setting is raised to 1 ms, so the age limit is always at least one
        // millisecond.
        this.maxAgeMillis = Math.max(1L, maxAgeMillis);
    }

    /**
     * Without a source entity the stored id and type are null, so matchesSource on that state
     * returns false for every entity.
     */
    public void arm(Player player, Location impactOrigin) {
        arm(player, null, impactOrigin);
    }

    public void arm(Player player, Entity sourceEntity, Location impactOrigin) {
        if (player == null) {
            return;
        }

        // Velocity and origin are snapshotted at arm time, and the arm timestamp restarts the
        // clocks for both maxAgeMillis and the follow-up window.
        this.states.put(
                player.getUniqueId(),
                new ShieldState(
                        player.getUniqueId(),
                        player.getVelocity().clone(),
                        player.getFallDistance(),
                        cloneLocation(impactOrigin),
                        sourceEntity == null ? null : sourceEntity.getUniqueId(),
                        sourceEntity == null ? null : sourceEntity.getType().name(),
                        System.currentTimeMillis(),
                        false,
                        false
                )
        );
    }

    /**
     * Returns the stored object itself, so mark calls on it change the shared state. Expiry is
     * checked lazily here: with maxAgeMillis 500 and armedAt 1000, a call at 1500 still returns
     * it, while one at 1501 removes it and returns null.
     */
    public ShieldState getActive(Player player) {
        if (player == null) {
            return null;
        }

        ShieldState state = this.states.get(player.getUniqueId());
        if (state == null) {
            return null;
        }

        if (state.isExpired(System.currentTimeMillis(), this.maxAgeMillis)) {
            this.states.remove(player.getUniqueId());
            return null;
        }

        return state;
    }

    public void clear(Player player) {
        if (player == null) {
            return;
        }
        this.states.remove(player.getUniqueId());
    }

    public void clearAll() {
        this.states.clear();
    }

    private Location cloneLocation(Location location) {
        return location == null ? null : location.clone();
    }

    /**
     * Snapshot of one armed impact: every field is fixed except the two cancellation flags, and
     * the velocity and location accessors hand out copies so callers cannot alter the stored
     * snapshot.
     */
    public static final class ShieldState {
        private final UUID playerId;
        private final Vector originalVelocity;
        private final float originalFallDistance;
        private final Location impactOrigin;
        private final UUID sourceEntityIdNullable;
        private final String sourceEntityTypeNullable;
        private final long armedAtMillis;
        private boolean velocityCancelled;
        private boolean knockbackCancelled;

        public ShieldState(UUID playerId,
                           Vector originalVelocity,
                           float originalFallDistance,
                           Location impactOrigin,
                           UUID sourceEntityIdNullable,
                           String sourceEntityTypeNullable,
                           long armedAtMillis,
                           boolean velocityCancelled,
                           boolean knockbackCancelled) {
            this.playerId = playerId;
            // A null velocity is stored as a zero vector, so originalVelocity() never returns
            // null.
            this.originalVelocity = originalVelocity == null ? new Vector() : originalVelocity.clone();
            this.originalFallDistance = originalFallDistance;
            this.impactOrigin = impactOrigin == null ? null : impactOrigin.clone();
            this.sourceEntityIdNullable = sourceEntityIdNullable;
            this.sourceEntityTypeNullable = sourceEntityTypeNullable;
            this.armedAtMillis = armedAtMillis;
            this.velocityCancelled = velocityCancelled;
            this.knockbackCancelled = knockbackCancelled;
        }

        public UUID playerId() {
            return this.playerId;
        }

        public Vector originalVelocity() {
            return this.originalVelocity.clone();
        }

        public float originalFallDistance() {
            return this.originalFallDistance;
        }

        public Location impactOrigin() {
            return this.impactOrigin == null ? null : this.impactOrigin.clone();
        }

        public UUID sourceEntityIdNullable() {
            return this.sourceEntityIdNullable;
        }

        public String sourceEntityTypeNullable() {
            return this.sourceEntityTypeNullable;
        }

        public long armedAtMillis() {
            return this.armedAtMillis;
        }

        public boolean velocityCancelled() {
            return this.velocityCancelled;
        }

        public boolean knockbackCancelled() {
            return this.knockbackCancelled;
        }

        /**
         * An identity match wins first. Otherwise the entity type must equal the stored type and
         * be WIND_CHARGE or BREEZE_WIND_CHARGE, so another wind charge of the same type also
         * matches, while a stored ZOMBIE type never does.
         */
        public boolean matchesSource(Entity entity) {
            if (entity == null) {
                return false;
            }

            if (this.sourceEntityIdNullable != null && this.sourceEntityIdNullable.equals(entity.getUniqueId())) {
                return true;
            }

            if (this.sourceEntityTypeNullable == null) {
                return false;
            }

            String runtimeType = entity.getType().name();
            if (!this.sourceEntityTypeNullable.equals(runtimeType)) {
                return false;
            }

            return runtimeType.equals("WIND_CHARGE") || runtimeType.equals("BREEZE_WIND_CHARGE");
        }

        public void markVelocityCancelled() {
            this.velocityCancelled = true;
        }

        public void markKnockbackCancelled() {
            this.knockbackCancelled = true;
        }

        public boolean alreadyCancelledSomething() {
            return this.velocityCancelled || this.knockbackCancelled;
        }

        /**
         * False once both flags are set; otherwise true while no more than 250 ms have passed
         * since arming, e.g. armed at 1000, true at 1250 and false at 1251.
         */
        public boolean shouldKeepForFollowupHooks() {
            if (this.velocityCancelled && this.knockbackCancelled) {
                return false;
            }

            return (System.currentTimeMillis() - this.armedAtMillis) <= FOLLOWUP_HOOK_WINDOW_MILLIS;
        }

        /**
         * True once both cancellations happened or the 250 ms window has passed, so a state with
         * only one flag set is kept through the window.
         */
        public boolean canClearNow() {
            return (this.velocityCancelled && this.knockbackCancelled) || !shouldKeepForFollowupHooks();
        }

        /**
         * The test is strictly greater than, so a state exactly maxAgeMillis old is still active.
         * It takes now as a parameter, while shouldKeepForFollowupHooks reads the clock itself.
         */
        public boolean isExpired(long now, long maxAgeMillis) {
            return (now - this.armedAtMillis) > maxAgeMillis;
        }
    }
}
