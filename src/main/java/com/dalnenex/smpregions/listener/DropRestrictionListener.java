/*
 * Cancels item drops with a rate-limited message when the player's cached drop flag at their
 * location is DENY, unless the player has general bypass.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;

public final class DropRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public DropRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (this.plugin.hasBypass(player)) {
            return;
        }
        FlagState state = this.plugin.playerStateService().resolveCachedPlayerFlag(player, player.getLocation(), "drop", this.plugin.regionManager());
        // Any state other than DENY, including null, lets the drop through.
        if (state != FlagState.DENY) {
            return;
        }
        event.setCancelled(true);
        this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-drop");
    }
}
