/*
 * Stops natural health regeneration for players standing where the "natural-health-regen" flag
 * resolves to DENY. The flag is looked up through the player state service's per-player cache at
 * the player's current location. Non-player entities and other regain reasons pass through
 * untouched.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;

public final class NaturalHealthRegenRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public NaturalHealthRegenRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        FlagState state = plugin.playerStateService().resolveCachedPlayerFlag(
                player,
                player.getLocation(),
                "natural-health-regen",
                plugin.regionManager());

        if (shouldCancel(event.getRegainReason(), state)) {
            event.setCancelled(true);
        }
    }

    /**
     * Only REGEN and SATIATED count as natural; any other regain reason returns false whatever the
     * flag state, and among the natural ones only DENY cancels.
     */
    static boolean shouldCancel(EntityRegainHealthEvent.RegainReason reason, FlagState state) {
        if (reason != EntityRegainHealthEvent.RegainReason.REGEN &&
                reason != EntityRegainHealthEvent.RegainReason.SATIATED) {
            return false;
        }
        return state == FlagState.DENY;
    }
}
