/*
 * Cancels starvation, poison and wither damage to players without bypass when the "health-decay"
 * flag resolves to DENY. The flag is read through the player state service's cached lookup at the
 * player's location, and all other damage and flag states are left alone.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class HealthDecayRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public HealthDecayRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        if (plugin.hasBypass(player)) {
            return;
        }

        String causeName = event.getCause().name();
        // Causes are compared by enum name; any other cause returns before the flag lookup.
        if (!causeName.equals("STARVATION") && !causeName.equals("POISON") && !causeName.equals("WITHER")) {
            return;
        }

        // The flag goes through the player state service, with the region manager passed in,
        // rather than a direct resolveState call.
        FlagState state = plugin.playerStateService().resolveCachedPlayerFlag(player,
            player.getLocation(), "health-decay", plugin.regionManager());
        if (state == FlagState.DENY) {
            event.setCancelled(true);
        }
    }
}
