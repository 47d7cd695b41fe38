package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.service.BuildDeniedAdventureModeService;
import com.dalnenex.smpregions.service.PlayerIdentityService;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Feeds player movement to the adventure mode service. Services are read at event time, because a
 * reload replaces them and leaves them null for a moment.
 */
public final class BuildDeniedAdventureModeListener implements Listener {
    private final SMPRegions plugin;

    public BuildDeniedAdventureModeListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * The join is also where a player's name is recorded for owner and member lookups.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        PlayerIdentityService identities = plugin.playerIdentityService();
        if (identities != null) {
            identities.trackSeen(event.getPlayer());
        }
        BuildDeniedAdventureModeService service = plugin.buildDeniedAdventureModeService();
        if (service != null) {
            service.handleJoin(event.getPlayer());
        }
    }

    /**
     * Same-block moves still count: the service's cache key includes the block below the player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.settings().usePlayerMoveEvent() || !positionChanged(event.getFrom(), event.getTo())) {
            return;
        }
        BuildDeniedAdventureModeService service = plugin.buildDeniedAdventureModeService();
        if (service != null) {
            service.handleMove(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        BuildDeniedAdventureModeService service = plugin.buildDeniedAdventureModeService();
        if (service != null) {
            service.handleTeleport(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        BuildDeniedAdventureModeService service = plugin.buildDeniedAdventureModeService();
        if (service != null) {
            service.handleWorldChange(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        BuildDeniedAdventureModeService service = plugin.buildDeniedAdventureModeService();
        if (service != null) {
            service.handleRespawn(event.getPlayer());
        }
    }

    /**
     * Head turns change no coordinate and are skipped.
     */
    static boolean positionChanged(Location from, Location to) {
        return to != null && (from == null || from.getX() != to.getX() || from.getY() != to.getY()
                || from.getZ() != to.getZ());
    }
}
