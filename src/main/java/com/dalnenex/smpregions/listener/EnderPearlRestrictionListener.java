/*
 * Enforces the "enderpearl" flag on the pearl teleport itself and cancels damage the player takes
 * from a blocked pearl. When the teleport starts or ends in a denied area, it records a blocked
 * attempt, sends a rate-limited message and sends the player to a block-centred point at the
 * origin. An allowed pearl teleport clears any stored attempt. The damage handler cancels
 * pearl-like damage that matches a stored attempt, while nearby damage that does not match uses up
 * one of the attempt's checks.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.SMPRegionPlayerState;
import com.dalnenex.smpregions.util.ModernDamageSourceBridge;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class EnderPearlRestrictionListener implements Listener {
    private final SMPRegions plugin;
    /**
     * Damage arriving more than 4000 ms after the attempt no longer matches, and the expired
     * attempt is cleared.
     */
    private static final long BLOCKED_PEARL_DAMAGE_WINDOW_MS = 4000L;
    /**
     * Radius handed to the attempt's location match, so damage only counts while the player is
     * still near the attempt.
     */
    private static final double BLOCKED_PEARL_DAMAGE_MATCH_RADIUS = 10.0D;
    /**
     * Package-private so the projectile listener records attempts with the same budget of six
     * checks.
     */
    static final int BLOCKED_PEARL_DAMAGE_CHECK_BUDGET = 6;

    public EnderPearlRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    private boolean denyAt(Location location, Player player) {
        if (player == null || plugin.hasMobilityBypass(player) || location == null || location.getWorld() == null) {
            return false;
        }

        FlagState state = plugin.regionManager().resolveState(location, "enderpearl");
        return state == FlagState.DENY;
    }

    private Location rollbackLocation(Location from) {
        Location rollback = from.clone();
        rollback.setX(from.getBlockX() + 0.5);
        rollback.setZ(from.getBlockZ() + 0.5);
        rollback.setYaw(from.getYaw());
        rollback.setPitch(from.getPitch());
        return rollback;
    }

    private void markBlockedPearlAttempt(Player player, Location from, Location to, Location rollback) {
        if (player == null) {
            return;
        }

        plugin.playerStateService().markBlockedPearlAttempt(player, from, to, rollback, BLOCKED_PEARL_DAMAGE_CHECK_BUDGET);
        player.setFallDistance(0.0f);
    }

    /**
     * True only when the attempt exists and the player's current location is in its world and
     * within the match radius.
     */
    private boolean isNearbyBlockedPearlAttempt(SMPRegionPlayerState.BlockedPearlAttempt attempt, Player player) {
        return attempt != null
            && player != null
            && attempt.matchesWorld(player.getLocation())
            && attempt.matchesLocation(player.getLocation(), BLOCKED_PEARL_DAMAGE_MATCH_RADIUS);
    }

    /**
     * Checks in order: stored attempt, expiry, that the event concerns this player, proximity,
     * then the damage source; an expired attempt is cleared even when the event would not match.
     */
    private boolean matchesBlockedPearlAttempt(Player player, EntityDamageEvent event) {
        SMPRegionPlayerState.BlockedPearlAttempt attempt = plugin.playerStateService().peekBlockedPearlAttempt(player);
        if (attempt == null) {
            return false;
        }

        if (attempt.isExpired(System.currentTimeMillis(), BLOCKED_PEARL_DAMAGE_WINDOW_MS)) {
            plugin.playerStateService().clearBlockedPearlAttempt(player);
            return false;
        }

        if (event == null || event.getEntity() != player) {
            return false;
        }

        if (!isNearbyBlockedPearlAttempt(attempt, player)) {
            return false;
        }

        if (ModernDamageSourceBridge.isDamageType(event, "ender_pearl")) {
            return true;
        }

        if (ModernDamageSourceBridge.isDirectOrCausingEntityType(event, "ENDER_PEARL")) {
            return true;
        }

        // When the damage source API exists but named neither the pearl damage type nor the pearl
        // entity, the damage is not from the pearl.
        if (ModernDamageSourceBridge.hasDamageSourceApi()) {
            return false;
        }

        // Without the damage source API, pearl damage is only identifiable as fall damage
        return event.getCause() == EntityDamageEvent.DamageCause.FALL;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!event.getCause().name().equals("ENDER_PEARL")) {
            return;
        }

        Player player = event.getPlayer();
        boolean fromDenied = denyAt(event.getFrom(), player);
        boolean toDenied = denyAt(event.getTo(), player);
        // Clearing on an allowed pearl teleport keeps an older blocked attempt from cancelling
        // damage caused by this one.
        if (!fromDenied && !toDenied) {
            plugin.playerStateService().clearBlockedPearlAttempt(player);
            return;
        }

        // Built from the origin, e.g. from at x=5.9, z=-0.3 gives x=5.5, z=-0.5 at the same
        // height.
        final Location rollback = rollbackLocation(event.getFrom());
        markBlockedPearlAttempt(player, event.getFrom(), event.getTo(), rollback);
        player.setFallDistance(0.0f);

        plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-enderpearl");
        // On Folia the event is cancelled and the player is teleported one tick later, with fall
        // distance zeroed again at ticks 2 and 3; elsewhere the destination is replaced by the
        // rollback point.
        if (plugin.foliaAPI().isFolia()) {
            event.setCancelled(true);
            plugin.foliaAPI().runEntityLater(player, new Runnable() {
                @Override
                public void run() {
                    plugin.foliaAPI().teleport(player, rollback, true);
                    player.setFallDistance(0.0f);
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
            plugin.foliaAPI().runEntityLater(player, new Runnable() {
                @Override
                public void run() {
                    player.setFallDistance(0.0f);
                }
            }, null, 3L);
        } else {
            event.setTo(rollback);
            player.setFallDistance(0.0f);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockedPearlDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        if (!matchesBlockedPearlAttempt(player, event)) {
            // Damage that did not match still spends one check of an attempt the player remains
            // near; the event itself is left alone.
            SMPRegionPlayerState.BlockedPearlAttempt attempt = plugin.playerStateService().peekBlockedPearlAttempt(player);
            if (isNearbyBlockedPearlAttempt(attempt, player)) {
                plugin.playerStateService().consumeBlockedPearlAttemptCheck(player);
            }
            return;
        }

        // One cancelled hit clears the attempt, so later damage is not cancelled by it.
        event.setCancelled(true);
        player.setFallDistance(0.0f);
        plugin.playerStateService().clearBlockedPearlAttempt(player);
    }
}
