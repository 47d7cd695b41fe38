package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.service.RegionTimeLockService;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps each player's shown time in step with the region time lock at their position. The service
 * is read at event time, because a reload replaces it and leaves it null for a moment.
 */
public final class TimeLockPlayerListener implements Listener {
    private final SMPRegions plugin;

    public TimeLockPlayerListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        refreshLater(event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        refreshLater(event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        refreshLater(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        refreshLater(event);
    }

    /**
     * Only block changes matter, and only where a per-player time can be shown at all.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        RegionTimeLockService service = plugin.regionTimeLockService();
        if (service == null || !plugin.settings().usePlayerMoveEvent() || !service.isLocalSimulationAvailable()
                || !blockChanged(event.getFrom(), event.getTo())) {
            return;
        }
        service.refreshPlayer(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        RegionTimeLockService service = plugin.regionTimeLockService();
        if (service != null) {
            service.clearPlayer(event.getPlayer().getUniqueId());
        }
    }

    private void refreshLater(PlayerEvent event) {
        RegionTimeLockService service = plugin.regionTimeLockService();
        if (service != null) {
            service.refreshPlayerLater(event.getPlayer());
        }
    }

    static boolean blockChanged(Location from, Location to) {
        return to != null && (from == null || from.getWorld() != to.getWorld() || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ());
    }
}
