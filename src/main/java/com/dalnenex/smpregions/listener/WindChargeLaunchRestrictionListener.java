/*
 * Stops players from using wind charges where the "use-wind-charge" flag resolves to DENY at their
 * current location. It acts at two points: when the player interacts while holding a wind charge
 * item, and when a wind charge projectile spawns with a player as its shooter. Both handlers go
 * through deny() before any item or entity check. They run at HIGHEST priority, skip
 * already-cancelled events, and send the same rate-limited denial message.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.Materials;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class WindChargeLaunchRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public WindChargeLaunchRestrictionListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false for a null player or one with mobility bypass. Otherwise it uses the cached
     * per-player flag lookup at the player's location. Only an explicit DENY blocks, so ALLOW or
     * an unresolved (null) state permits.
     */
    private boolean deny(final Player player) {
        if (player == null || this.plugin.hasMobilityBypass(player)) {
            return false;
        }
        final FlagState state = this.plugin.playerStateService()
                .resolveCachedPlayerFlag(player, player.getLocation(), "use-wind-charge", this.plugin.regionManager());
        return state == FlagState.DENY;
    }

    private boolean isWindChargeEntityName(final String name) {
        return "WIND_CHARGE".equals(name) || "BREEZE_WIND_CHARGE".equals(name);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (!deny(player)) {
            return;
        }

        final ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        // Matches the held item by material name, so interacts with any other item pass through
        // untouched.
        if (Materials.isType(item, "WIND_CHARGE")) {
            event.setCancelled(true);
            this.plugin.actionMessageThrottle().sendRateLimited(
                    player,
                    this.plugin.textBridge(),
                    "messages.denied-wind-charge"
            );
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(final EntitySpawnEvent event) {
        final Entity entity = event.getEntity();
        if (!(entity instanceof Projectile)) {
            return;
        }

        final Projectile projectile = (Projectile) entity;
        final Object shooter = projectile.getShooter();
        if (!(shooter instanceof Player)) {
            return;
        }

        final Player player = (Player) shooter;
        if (!deny(player)) {
            return;
        }

        // Compares the entity type's enum name, which covers both the player-thrown and breeze
        // variants.
        if (isWindChargeEntityName(entity.getType().name())) {
            event.setCancelled(true);
            // Removes the spawned entity as well as cancelling the event.
            entity.remove();
            this.plugin.actionMessageThrottle().sendRateLimited(
                    player,
                    this.plugin.textBridge(),
                    "messages.denied-wind-charge"
            );
        }
    }
}
