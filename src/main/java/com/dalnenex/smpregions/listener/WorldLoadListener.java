/*
 * On each world load, restores the world through crash recovery, which runs unconditionally. It
 * then queues a temporal sub-chunk scan if that service exists and the setting enables it.
 * Finally, it reconciles chunk retention for the world when that service exists. All three steps
 * are keyed by the world's name.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

public final class WorldLoadListener implements Listener {
    private final SMPRegions plugin;

    public WorldLoadListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldLoad(final WorldLoadEvent event) {
        this.plugin.crashRecoveryService().restoreWorld(event.getWorld().getName());
        if (this.plugin.temporalSubChunkScanService() != null && this.plugin.settings().temporalSubChunkScanEnabled()) {
            this.plugin.temporalSubChunkScanService().enqueueWorldScan(event.getWorld().getName());
        }
        if (this.plugin.regionChunkRetentionService() != null) {
            this.plugin.regionChunkRetentionService().reconcileWorld(event.getWorld().getName());
        }
    }
}
