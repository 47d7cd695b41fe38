/*
 * Cancels damage to a player from a wind charge when the "use-wind-charge" flag resolves to DENY
 * where that player stands, unless they hold the mobility bypass. The flag is checked first, so
 * damage is only classified for players it applies to. ModernDamageSourceBridge recognises the
 * damage either by its damage type key or by the type name of the direct or causing entity.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.ModernDamageSourceBridge;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class WindChargeDamageRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public WindChargeDamageRestrictionListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * The player here is the one taking damage, so the flag is read at the victim's location, not
     * the shooter's.
     */
    private boolean targetDenied(final Player player) {
        if (player == null || plugin.hasMobilityBypass(player)) {
            return false;
        }
        return plugin.playerStateService().resolveCachedPlayerFlag(
                player,
                player.getLocation(),
                "use-wind-charge",
                plugin.regionManager()) == FlagState.DENY;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        final Player player = (Player) event.getEntity();
        if (!targetDenied(player)) {
            return;
        }

        // Either test alone is enough: the "wind_charge" damage type, or a direct or causing
        // entity of type WIND_CHARGE or BREEZE_WIND_CHARGE.
        if (ModernDamageSourceBridge.isDamageType(event, "wind_charge")
                || ModernDamageSourceBridge.isDirectOrCausingEntityType(
                        event,
                        "WIND_CHARGE",
                        "BREEZE_WIND_CHARGE")) {
            event.setCancelled(true);
        }
    }
}
