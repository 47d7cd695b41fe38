/*
 * Stops players from using tridents where the "trident" flag resolves to DENY for them, unless
 * they hold the mobility bypass. Use is blocked at two points: a right-click while holding a
 * trident item, and the launch of a trident projectile whose shooter is a player. Both paths share
 * one flag check and the same rate-limited denial message.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.Materials;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class TridentRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public TridentRestrictionListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * A null player or one with mobility bypass is never denied. The flag comes from the
     * player-state cache at the player's current location, and only an explicit DENY blocks use.
     */
    private boolean deny(final Player player) {
        if (player == null || plugin.hasMobilityBypass(player)) {
            return false;
        }
        FlagState state = plugin.playerStateService().resolveCachedPlayerFlag(
                player,
                player.getLocation(),
                "trident",
                plugin.regionManager());
        return state == FlagState.DENY;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        // The action is compared by name, so only right-clicks in air or on a block are checked.
        // Left-clicks and physical actions pass.
        String actionName = event.getAction().name();
        if (!actionName.equals("RIGHT_CLICK_AIR") && !actionName.equals("RIGHT_CLICK_BLOCK")) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null || !Materials.isType(item, "TRIDENT")) {
            return;
        }
        Player player = event.getPlayer();
        if (!deny(player)) {
            return;
        }
        event.setCancelled(true);
        plugin.actionMessageThrottle().sendRateLimited(
                player,
                plugin.textBridge(),
                "messages.denied-trident");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(final ProjectileLaunchEvent event) {
        // The entity type is matched by name string, the same way the item check uses a material
        // name.
        if (!event.getEntityType().name().equals("TRIDENT")) {
            return;
        }

        final Projectile projectile = event.getEntity();
        final Object shooter = projectile.getShooter();
        // Shooters that are not players, such as mobs or block sources, are ignored.
        if (!(shooter instanceof Player)) {
            return;
        }

        final Player player = (Player) shooter;
        if (!deny(player)) {
            return;
        }

        event.setCancelled(true);
        // The projectile entity is removed as well as the launch being cancelled.
        projectile.remove();
        plugin.actionMessageThrottle().sendRateLimited(
                player,
                plugin.textBridge(),
                "messages.denied-trident");
    }
}
