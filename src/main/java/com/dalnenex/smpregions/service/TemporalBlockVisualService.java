/*
 * Keeps a countdown hologram above each tracked temporal block, showing its remaining seconds. A
 * repeating async task walks all tracked records and hands each one to its block's region thread.
 * There, updateOne rechecks the record and the world, then creates, updates or deletes the
 * hologram through the hook manager. Lifecycle events from the temporal block manager trigger
 * single updates or deletions. visibleIds is the shared record of which positions have a hologram;
 * a deletion removes the id from it first and deletes the hologram only when no record is tracked
 * at that position anymore.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.service.hologram.TemporalHologramHookManager;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Hologram service for temporal blocks.
 * Displays remaining seconds above the temporal block.
 */
public final class TemporalBlockVisualService implements TemporalBlockLifecycleListener {

    private final SMPRegions plugin;
    private final FoliaAPI foliaAPI;

    private final TemporalBlockManager temporalBlockManager;

    private final TemporalHologramHookManager hookManager;

    /**
     * Maps each position to the id of a hologram the hook manager reported as shown. Region-thread
     * updates write it, and deletions and stop empty it.
     */
    private final Map<BlockPosition, String> visibleIds = new ConcurrentHashMap<>();

    /**
     * Handle of the repeating update task; null while stopped.
     */
    private TaskHandle updateTask;

    public TemporalBlockVisualService(
            SMPRegions plugin,
            FoliaAPI foliaAPI,
            TemporalBlockManager temporalBlockManager
    ) {
        this.plugin = plugin;
        this.foliaAPI = foliaAPI;
        this.temporalBlockManager = temporalBlockManager;
        this.hookManager = new TemporalHologramHookManager(plugin);
    }

    public void start(int updateIntervalTicks) {
        // Stopping first means that calling start twice does not leave two update tasks running.
        stop();
        // The interval has a floor of 10 ticks: 4 becomes 10 and 20 stays 20. The same value
        // serves as initial delay and period.
        long period = Math.max(10L, updateIntervalTicks);
        updateTask = foliaAPI.runAsyncRepeating(new Runnable() {
            @Override
            public void run() {
                updateAll();
            }
        }, period, period);
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        // Iterates over a copy because scheduleDelete removes entries from visibleIds.
        for (BlockPosition pos : new ArrayList<>(visibleIds.keySet())) {
            scheduleDelete(pos);
        }
        visibleIds.clear();
    }

    @Override
    public void onTemporalBlockAdded(TemporalBlockRecord record) {
        scheduleUpdateOne(record);
    }

    @Override
    public void onTemporalBlockRemoved(TemporalBlockRecord record) {
        if (record == null) {
            return;
        }

        // A record still present at the position means another one replaced it there, so the
        // hologram stays.
        if (temporalBlockManager.getAt(record.position()) != null) {
            return;
        }

        scheduleDelete(record.position());
    }

    public void refresh(TemporalBlockRecord record) {
        // The service exists even with holograms off, and nothing would ever delete what it made.
        if (record == null || plugin.settings() == null || !plugin.settings().temporalHologramsEnabled()) {
            return;
        }
        scheduleUpdateOne(record);
    }

    private void deleteVisible(BlockPosition position) {
        // Deletes on the current thread, without checking whether a record is tracked at the
        // position again.
        String id = visibleIds.remove(position);
        if (id != null) {
            hookManager.delete(id);
        }
    }

    private void scheduleUpdateOne(final TemporalBlockRecord record) {
        if (record == null) {
            return;
        }

        Location blockLoc = record.position().toLocation();
        if (blockLoc == null) {
            return;
        }

        foliaAPI.runRegion(blockLoc, new Runnable() {
            @Override
            public void run() {
                updateOne(record);
            }
        });
    }

    private void scheduleDelete(final BlockPosition position) {
        if (position == null) {
            return;
        }

        // The id leaves visibleIds at once. If the deletion is then skipped because a record is
        // tracked again, the next update re-adds it under the same position-derived id.
        final String id = visibleIds.remove(position);
        if (id == null) {
            return;
        }

        Location location = position.toLocation();
        if (location == null) {
            // With no location there is no region thread to schedule on, so the check and the
            // deletion happen right here.
            if (temporalBlockManager.getAt(position) != null) {
                return;
            }
            hookManager.delete(id);
            return;
        }

        foliaAPI.runRegion(location, new Runnable() {
            @Override
            public void run() {
                if (temporalBlockManager.getAt(position) != null) {
                    return;
                }
                hookManager.delete(id);
            }
        });
    }

    private void updateAll() {
        for (final TemporalBlockRecord current : temporalBlockManager.allRecords()) {
            if (current == null) {
                continue;
            }

            Location blockLoc = current.position().toLocation();
            if (blockLoc == null) {
                // When a record has no location, its hologram is removed directly from the async
                // task.
                deleteVisible(current.position());
                continue;
            }

            foliaAPI.runRegion(blockLoc, new Runnable() {
                @Override
                public void run() {
                    updateOne(current);
                }
            });
        }
    }

    private void updateOne(TemporalBlockRecord record) {
        // The record passed in may be stale; the record now at its position decides what is shown.
        TemporalBlockRecord currentRecord = temporalBlockManager.getAt(record.position());
        if (currentRecord == null) {
            deleteNow(record.position());
            return;
        }

        BlockPosition position = currentRecord.position();
        String worldName = position.world();

        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return;
        }

        Block currentBlock = world.getBlockAt(position.x(), position.y(), position.z());
        if (BlockSnapshotUtil.isAirBlock(currentBlock)) {
            deleteVisible(position);
            return;
        }

        long now = System.currentTimeMillis();
        long expiresAt = currentRecord.expiresAtMillis();

        // A record with no expiry, or one already past it, shows nothing.
        if (!currentRecord.hasExpiry() || now >= expiresAt) {
            deleteNow(position);
            return;
        }

        BlockPosition abovePos = new BlockPosition(worldName, position.x(), position.y() + 1, position.z());
        // A hologram is shown only when the block above is air.
        if (!isDisplayClear(abovePos)) {
            deleteNow(position);
            return;
        }

        // Rounded up: 2300 ms left shows 3, and exactly 1000 ms shows 1.
        int remainingSeconds = (int) Math.ceil((expiresAt - now) / 1000.0D);

        String id = buildHologramId(position);

        // Centred over the block and 0.35 above its top face.
        Location holoLoc = new Location(
                world,
                position.x() + 0.5D,
                position.y() + 1.35D,
                position.z() + 0.5D
        );

        String line = buildLine(remainingSeconds);

        // visibleIds keeps only ids that the hook manager reports as created or updated.
        if (hookManager.createOrUpdate(id, holoLoc, line)) {
            visibleIds.put(position, id);
        } else {
            visibleIds.remove(position);
        }
    }

    private void deleteNow(BlockPosition position) {
        if (position == null) {
            return;
        }
        deleteVisible(position);
    }

    private boolean isDisplayClear(BlockPosition abovePos) {
        String worldName = abovePos.world();

        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            return false;
        }

        Block above = world.getBlockAt(abovePos.x(), abovePos.y(), abovePos.z());
        String typeName = above.getType().name();

        // Any type name ending in _AIR counts, which covers CAVE_AIR and VOID_AIR; a missing world
        // counts as not clear.
        return typeName.equals("AIR")
                || typeName.equals("CAVE_AIR")
                || typeName.equals("VOID_AIR")
                || typeName.endsWith("_AIR");
    }

    private String buildHologramId(BlockPosition pos) {
        // The id is derived from the position and stays stable. World "world" at 10, 64, -3 gives
        // smpregions_tmp_world_10_64_-3, so every update addresses the same hologram.
        return "smpregions_tmp_"
                + pos.world()
                + "_" + pos.x()
                + "_" + pos.y()
                + "_" + pos.z();
    }

    private String buildLine(int remainingSeconds) {
        String template = plugin.settings().temporalHologramLine();
        if (template == null || template.trim().isEmpty()) {
            // A blank or missing template falls back to the default. {count}, {seconds}, <count>
            // and <seconds> all take the same value; for example, 3 gives &e3s before any text
            // bridge conversion.
            template = "&e{count}s";
        }

        // Negative counts show as 0.
        String count = String.valueOf(Math.max(0, remainingSeconds));

        String resolved = template
                .replace("{count}", count)
                .replace("{seconds}", count)
                .replace("<count>", count)
                .replace("<seconds>", count);

        // When a text bridge is present, the resolved line goes through its itemText conversion;
        // otherwise the raw string is returned.
        if (plugin.textBridge() != null) {
            return plugin.textBridge().itemText(resolved);
        }

        return resolved;
    }
}
