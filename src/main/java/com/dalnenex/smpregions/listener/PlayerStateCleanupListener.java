/*
 * Drops per-player state when a player quits or is kicked. It clears both the player state service
 * entry and the selection stored under the player's UUID. The two handlers do identical work at
 * default priority.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerStateCleanupListener implements Listener {
    private final SMPRegions plugin;

    public PlayerStateCleanupListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.playerStateService().remove(event.getPlayer());
        plugin.selectionManager().clear(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onKick(PlayerKickEvent event) {
        plugin.playerStateService().remove(event.getPlayer());
        plugin.selectionManager().clear(event.getPlayer().getUniqueId());
    }
}
