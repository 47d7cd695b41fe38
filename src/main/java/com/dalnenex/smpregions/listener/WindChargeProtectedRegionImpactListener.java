/*
 * Shields protected players from wind charge knockback. When a wind charge explodes, primes or
 * hits something, every player inside a 6-block box around it is checked. Each such player without
 * bypass, standing where "use-wind-charge" resolves to DENY, gets a shield armed in
 * WindChargeImpactShieldService. State is shared per player through that service. On the player's
 * next velocity change, the velocity event is cancelled, and the stored velocity and fall distance
 * are put back. A single charge can fire more than one of the three trigger events, so arm() may
 * be called repeatedly for one impact.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.service.WindChargeImpactShieldService;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

public final class WindChargeProtectedRegionImpactListener implements Listener {
    /**
     * The reach is an axis-aligned box, not a sphere. A player offset by 5 on each of x, y and z
     * is inside even though the straight-line distance is about 8.66.
     */
    private static final double WIND_CHARGE_RADIUS_XZ = 6.0D;
    private static final double WIND_CHARGE_RADIUS_Y = 6.0D;

    private final SMPRegions plugin;

    public WindChargeProtectedRegionImpactListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    private boolean isWindChargeEntity(final Entity entity) {
        if (entity == null) {
            return false;
        }
        final String entityTypeName = entity.getType().name();
        return entityTypeName.equals("WIND_CHARGE") || entityTypeName.equals("BREEZE_WIND_CHARGE");
    }

    /**
     * Uses the general bypass check and an uncached region lookup, unlike the launch listener's
     * mobility bypass and cached player flag.
     */
    private boolean shielded(final Player player) {
        if (player == null || this.plugin.hasBypass(player)) {
            return false;
        }
        final FlagState state = this.plugin.regionManager().resolveState(player.getLocation(), "use-wind-charge");
        return state == FlagState.DENY;
    }

    private void armShieldedNearby(final Location origin, final Entity sourceEntity) {
        // Without the shield service nothing can be armed, so the whole scan is skipped.
        if (origin == null || origin.getWorld() == null || this.plugin.windChargeImpactShieldService() == null) {
            return;
        }
        for (Player player : origin.getWorld().getPlayers()) {
            final Location playerLocation = player.getLocation();
            if (playerLocation == null || playerLocation.getWorld() == null
                    || !origin.getWorld().equals(playerLocation.getWorld())) {
                continue;
            }
            final double xDistance = Math.abs(playerLocation.getX() - origin.getX());
            final double yDistance = Math.abs(playerLocation.getY() - origin.getY());
            final double zDistance = Math.abs(playerLocation.getZ() - origin.getZ());
            // Example: origin x=10, player x=17 gives xDistance 7 > 6, so that player is skipped
            // before the region flag is resolved.
            if (xDistance > WIND_CHARGE_RADIUS_XZ || yDistance > WIND_CHARGE_RADIUS_Y || zDistance > WIND_CHARGE_RADIUS_XZ) {
                continue;
            }
            if (!shielded(player)) {
                continue;
            }
            // The charge's location at event time is passed along with the source entity.
            this.plugin.windChargeImpactShieldService().arm(player, sourceEntity, origin);
        }
    }

    private boolean isWindChargeProjectile(final Projectile projectile) {
        return projectile != null && isWindChargeEntity(projectile);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWindChargeExplode(final EntityExplodeEvent event) {
        final Entity source = event.getEntity();
        if (!isWindChargeEntity(source)) {
            return;
        }
        armShieldedNearby(source.getLocation(), source);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosionPrime(final ExplosionPrimeEvent event) {
        final Entity source = event.getEntity();
        if (!isWindChargeEntity(source)) {
            return;
        }
        armShieldedNearby(source.getLocation(), source);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileHit(final ProjectileHitEvent event) {
        final Projectile projectile = event.getEntity();
        if (!isWindChargeProjectile(projectile)) {
            return;
        }
        armShieldedNearby(projectile.getLocation(), projectile);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerVelocity(final PlayerVelocityEvent event) {
        // Players only have a shield if the service exists, so velocity events pass untouched
        // without it.
        if (this.plugin.windChargeImpactShieldService() == null) {
            return;
        }

        final Player player = event.getPlayer();
        final WindChargeImpactShieldService.ShieldState active = this.plugin.windChargeImpactShieldService().getActive(player);
        if (active == null) {
            return;
        }

        // Cancels the velocity change and restores the values captured when the shield was armed.
        // This undoes the knockback and any fall distance it would have added.
        event.setCancelled(true);
        // Marked before canClearNow() is asked, so the shield state can count this cancellation
        // when deciding whether it is done.
        active.markVelocityCancelled();
        player.setVelocity(active.originalVelocity());
        player.setFallDistance(active.originalFallDistance());

        // If the state says it cannot clear yet, the shield stays active and will absorb further
        // velocity events.
        if (active.canClearNow()) {
            this.plugin.windChargeImpactShieldService().clear(player);
        }
    }
}
