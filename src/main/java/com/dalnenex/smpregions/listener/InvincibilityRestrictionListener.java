package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class InvincibilityRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public InvincibilityRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * "invincible" acts on ALLOW, for every damage cause.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        if (plugin.playerStateService().resolveCachedPlayerFlag(player, player.getLocation(), "invincible",
                plugin.regionManager()) == FlagState.ALLOW) {
            event.setCancelled(true);
        }
    }
}
