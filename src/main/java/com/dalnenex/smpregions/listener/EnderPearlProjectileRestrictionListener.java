/*
 * Cancels ender pearls thrown by players without mobility bypass where the "enderpearl" flag
 * resolves to DENY. At launch it tests the thrower's position; at impact it tests the 27 block
 * positions around the pearl and then the thrower. A blocked pearl is removed and the attempt is
 * recorded with the check budget shared from EnderPearlRestrictionListener, so that listener can
 * cancel the pearl's damage. Fall distance is then zeroed and a rate-limited message is sent.
 * After a blocked impact, entity-scheduled tasks at ticks 1 to 3 keep zeroing fall distance, and
 * ticks 1 and 3 pull a moved player back.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class EnderPearlProjectileRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public EnderPearlProjectileRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    private boolean hasMobilityBypass(Player player) {
        return plugin.hasMobilityBypass(player);
    }

    /**
     * Returns false for a null player or location, a location without a world, or a player with
     * mobility bypass, so those cases never block; otherwise only a resolved DENY blocks, and any
     * other state lets the pearl through.
     */
    private boolean denyAt(Location location, Player player) {
        if (player == null || hasMobilityBypass(player) || location == null || location.getWorld() == null) {
            return false;
        }

        FlagState state = plugin.regionManager().resolveState(location, "enderpearl");
        return state == FlagState.DENY;
    }

    /**
     * Keeps the world, Y, yaw and pitch but moves X and Z to the block centre, e.g. x=10.83 gives
     * block 10 and 10.5, and x=-3.2 gives block -4 and -3.5.
     */
    private Location rollbackLocation(Location from) {
        Location rollback = from.clone();
        rollback.setX(from.getBlockX() + 0.5);
        rollback.setZ(from.getBlockZ() + 0.5);
        rollback.setYaw(from.getYaw());
        rollback.setPitch(from.getPitch());
        return rollback;
    }

    /**
     * Records from, to and rollback so the sibling listener's damage handler can recognise damage
     * from this pearl; a null player records nothing and keeps its fall distance.
     */
    private void markBlockedPearlAttempt(Player player, Location from, Location to, Location rollback) {
        if (player == null) {
            return;
        }

        plugin.playerStateService().markBlockedPearlAttempt(player, from, to, rollback,
                EnderPearlRestrictionListener.BLOCKED_PEARL_DAMAGE_CHECK_BUDGET);
        player.setFallDistance(0.0f);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Entity entity = event.getEntity();
        if (!entity.getType().name().equals("ENDER_PEARL")) {
            return;
        }

        Projectile projectile = (Projectile) entity;
        ProjectileSource source = projectile.getShooter();
        if (!(source instanceof Player)) {
            return;
        }

        Player player = (Player) source;
        if (hasMobilityBypass(player)) {
            return;
        }

        // At launch the pearl's destination is unknown, so only the thrower's current position is
        // tested.
        if (denyAt(player.getLocation(), player)) {
            event.setCancelled(true);
            entity.remove();

            Location playerLoc = player.getLocation();
            // From and to are the same point because the pearl never flew.
            markBlockedPearlAttempt(player, playerLoc, playerLoc, rollbackLocation(playerLoc));
            player.setFallDistance(0.0f);

            plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-enderpearl");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        Entity entity = event.getEntity();
        if (!entity.getType().name().equals("ENDER_PEARL")) {
            return;
        }

        ProjectileSource source = ((Projectile) entity).getShooter();
        if (!(source instanceof Player)) {
            return;
        }

        Player player = (Player) source;
        if (hasMobilityBypass(player)) {
            return;
        }

        Location impactLocation = entity.getLocation().clone();
        boolean blocked = false;

        // Check the 3x3x3 area around the impact point for a denied region
        search:
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Location scanned = impactLocation.clone();
                    scanned.add(dx, dy, dz);
                    // Offsets are whole blocks, so an impact up to one block outside a denied area
                    // on each axis still counts; the first DENY ends all three loops through the
                    // search label.
                    if (denyAt(scanned, player)) {
                        blocked = true;
                        break search;
                    }
                }
            }
        }

        // If nothing near the impact is denied, the throw is still blocked when the thrower stands
        // in a denied area.
        if (!blocked && denyAt(player.getLocation(), player)) {
            blocked = true;
        }

        if (!blocked) {
            return;
        }

        entity.remove();
        // The snapshot is the player's exact position, unlike the block-centred rollback stored in
        // the player state.
        final Location rollbackSnapshot = player.getLocation().clone();
        markBlockedPearlAttempt(player, player.getLocation(), impactLocation, rollbackLocation(player.getLocation()));
        player.setFallDistance(0.0f);

        plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-enderpearl");

        // The world is compared by name in the tasks, so a player who changed world is never
        // pulled back.
        final double rollbackX = rollbackSnapshot.getX();
        final double rollbackY = rollbackSnapshot.getY();
        final double rollbackZ = rollbackSnapshot.getZ();
        final String worldName = rollbackSnapshot.getWorld().getName();

        // Runs on the player's entity scheduler one tick later; the second Runnable is empty here,
        // while the later calls pass null in that slot.
        plugin.foliaAPI().runEntityLater(player, new Runnable() {
            @Override
            public void run() {
                player.setFallDistance(0.0f);
                if (!player.isOnline()) {
                    return;
                }

                Location current = player.getLocation();
                if (!current.getWorld().getName().equals(worldName)) {
                    return;
                }

                // Pull the player back if they moved more than 1.25 blocks from the snapshot
                double dx = current.getX() - rollbackX;
                double dy = current.getY() - rollbackY;
                double dz = current.getZ() - rollbackZ;
                // 1.5625 is 1.25 squared, so no square root is needed: moving 1 block along X and
                // 1 along Z gives 2 and a teleport, while 1.2 along X alone gives 1.44 and none.
                if ((dx * dx) + (dy * dy) + (dz * dz) > 1.5625) {
                    plugin.foliaAPI().teleport(player, rollbackSnapshot, true);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        }, 1L);

        plugin.foliaAPI().runEntityLater(player, new Runnable() {
            @Override
            public void run() {
                player.setFallDistance(0.0f);
            }
        }, null, 2L);

        // Tick 3 repeats the tick 1 test, so movement that only shows up after the first check is
        // still undone.
        plugin.foliaAPI().runEntityLater(player, new Runnable() {
            @Override
            public void run() {
                player.setFallDistance(0.0f);
                if (!player.isOnline()) {
                    return;
                }

                Location current = player.getLocation();
                if (!current.getWorld().getName().equals(worldName)) {
                    return;
                }

                double dx = current.getX() - rollbackX;
                double dy = current.getY() - rollbackY;
                double dz = current.getZ() - rollbackZ;
                if ((dx * dx) + (dy * dy) + (dz * dz) > 1.5625) {
                    plugin.foliaAPI().teleport(player, rollbackSnapshot, true);
                }
            }
        }, null, 3L);
    }
}
