/*
 * Runs a repeating async scan that finds enabled regions whose automatic reset is due, and also
 * lets callers force resets for given regions. A reset passes the region's recorded temporal
 * blocks to ResetQueueService, and the region's pending sub-chunk snapshots to
 * TemporalSubChunkScanService. The inFlight set of region keys lets this scheduler have at most
 * one reset per region pending. A key is released at once when there is no work, right after a
 * scan is queued when there are no block records, or in the completion callback given to the reset
 * queue. Scheduled resets roll the reset window through RegionManager.touchNextReset; manual
 * resets leave it as it is.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.compat.text.TextBridge;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionResetScheduler {
    private final FoliaAPI foliaAPI;
    private final RegionManager regionManager;
    private final TemporalBlockManager temporalBlockManager;
    private final ResetQueueService resetQueueService;
    private final TemporalSubChunkScanService temporalSubChunkScanService;
    private final TextBridge textBridge;
    /**
     * Concurrent set, because scan runs on an async task while resetNow may be called from other
     * threads.
     */
    private final Set<String> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private TaskHandle handle;

    public RegionResetScheduler(FoliaAPI foliaAPI, RegionManager regionManager, TemporalBlockManager temporalBlockManager,
            ResetQueueService resetQueueService, TemporalSubChunkScanService temporalSubChunkScanService, TextBridge textBridge) {
        this.foliaAPI = foliaAPI;
        this.regionManager = regionManager;
        this.temporalBlockManager = temporalBlockManager;
        this.resetQueueService = resetQueueService;
        this.temporalSubChunkScanService = temporalSubChunkScanService;
        this.textBridge = textBridge;
    }

    public void start(int intervalSeconds) {
        stop();
        // At least 20 ticks; 30 seconds gives 600 ticks, and 0 or a negative value gives 20. The
        // multiplication is done in long.
        final long periodTicks = Math.max(20L, intervalSeconds * 20L);
        this.handle = foliaAPI.runAsyncRepeating(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, periodTicks, periodTicks);
    }

    public void stop() {
        if (handle != null) {
            handle.cancel();
            handle = null;
        }
    }

    public void scan() {
        final long now = System.currentTimeMillis();
        for (final RegionDefinition region : regionManager.all()) {
            // Skips disabled regions, regions without automatic reset, and regions whose next
            // reset time in milliseconds has not come yet.
            if (!region.enabled() || !region.automaticResetEnabled() || now < region.nextResetAtMillis()) {
                continue;
            }
            enqueueReset(region, true, true);
        }
    }

    /**
     * Returns how many resets were queued; a region already in flight or with nothing to reset is
     * not counted.
     */
    public int resetNow(List<RegionDefinition> regions) {
        if (regions == null) {
            return 0;
        }
        int queued = 0;
        for (RegionDefinition region : regions) {
            if (region == null) {
                continue;
            }
            if (enqueueReset(region, false, true)) {
                queued++;
            }
        }
        return queued;
    }

    public int resetTrackedNow() {
        return resetNow(regionManager.all());
    }

    private boolean enqueueReset(final RegionDefinition region, boolean touchWindow, boolean announce) {
        if (region == null) {
            return false;
        }
        // add returns false when the key is already present, so a reset that is still running is
        // not queued a second time.
        if (!inFlight.add(region.key())) {
            return false;
        }

        final List<TemporalBlockRecord> records = temporalBlockManager.recordsForRegion(region);
        final boolean hasSubChunkScans = temporalSubChunkScanService != null
                && temporalSubChunkScanService.hasPendingSnapshotsForRegion(region);
        // With no block records and no pending snapshots there is nothing to do, so the key is
        // released and nothing is counted.
        if (records.isEmpty() && !hasSubChunkScans) {
            inFlight.remove(region.key());
            return false;
        }

        // The window is rolled only once work is known to exist, and the stored copy that
        // touchNextReset returns is the one that gets queued.
        final RegionDefinition target = touchWindow ? regionManager.touchNextReset(region) : region;
        // The announcement is sent only when block records exist, and it is broadcast through the
        // global scheduler.
        if (announce && !records.isEmpty()) {
            final HashMap<String, String> placeholders = new HashMap<String, String>();
            placeholders.put("region", region.name());
            foliaAPI.runGlobal(new Runnable() {
                @Override
                public void run() {
                    textBridge.broadcastRaw(textBridge.message(null, "messages.reset-announcement", placeholders));
                }
            });
        }

        // Only snapshots are pending, so the scan is queued and the key is released at once
        // instead of waiting on the reset queue.
        if (records.isEmpty()) {
            if (temporalSubChunkScanService != null) {
                temporalSubChunkScanService.enqueuePendingRegionScan(target);
            }
            inFlight.remove(region.key());
            return true;
        }

        // The key stays in inFlight until the reset queue runs this callback, which queues the
        // sub-chunk scan after the block reset.
        resetQueueService.enqueueRegionReset(target, records, new Runnable() {
            @Override
            public void run() {
                if (temporalSubChunkScanService != null) {
                    temporalSubChunkScanService.enqueuePendingRegionScan(target);
                }
                inFlight.remove(region.key());
            }
        });
        return true;
    }
}
