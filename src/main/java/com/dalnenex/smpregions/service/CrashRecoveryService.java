/*
 * Restores temporal block records left over from an earlier run, one world at a time, by handing
 * them to ResetQueueService. loadAndSchedule feeds the loaded records back into
 * TemporalBlockManager and then calls restoreWorld for every loaded world. restoreWorld can also
 * be called alone for a single world. A shared set of lowercased world names stops a world from
 * being queued again until its completion callback clears it.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.text.TextBridge;
import com.dalnenex.smpregions.model.TemporalBlockRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class CrashRecoveryService {
    private final JavaPlugin plugin;
    private final TemporalBlockManager temporalBlockManager;
    private final ResetQueueService resetQueueService;
    private final TextBridge textBridge;
    /**
     * Backed by ConcurrentHashMap. add returns false for a world already present, which is what
     * blocks a second enqueue.
     */
    private final Set<String> recoveringWorlds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public CrashRecoveryService(
            JavaPlugin plugin,
            TemporalBlockManager temporalBlockManager,
            ResetQueueService resetQueueService,
            TextBridge textBridge
    ) {
        this.plugin = plugin;
        this.temporalBlockManager = temporalBlockManager;
        this.resetQueueService = resetQueueService;
        this.textBridge = textBridge;
    }

    public void loadAndSchedule() {
        // Recovered records are added back before the world loop, because restoreWorld reads them
        // through recordsForWorld.
        List<TemporalBlockRecord> recovered = temporalBlockManager.loadRecoveredRecords();
        for (TemporalBlockRecord record : recovered) {
            temporalBlockManager.addRecovered(record);
        }
        for (World world : Bukkit.getWorlds()) {
            restoreWorld(world.getName());
        }
    }

    public void restoreWorld(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return;
        }
        // The set key is lowercased, so "World" and "world" share one entry, while the record
        // lookup still uses the name as given.
        final String worldKey = worldName.toLowerCase(Locale.ROOT);
        final List<TemporalBlockRecord> records = temporalBlockManager.recordsForWorld(worldName);
        // When there is nothing to restore, any leftover in-progress mark for this world is
        // cleared.
        if (records.isEmpty()) {
            recoveringWorlds.remove(worldKey);
            return;
        }
        // Skip worlds whose recovery is already queued
        if (!recoveringWorlds.add(worldKey)) {
            return;
        }

        // The placeholders are filled before enqueueing, so the broadcast reports the record count
        // seen at that moment.
        final HashMap<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("count", String.valueOf(records.size()));
        placeholders.put("world", worldName);
        plugin.getLogger().info("Recovering " + records.size() + " temporal blocks for world " + worldName);
        resetQueueService.enqueueWorldRecovery(worldName, records, new Runnable() {
            @Override
            public void run() {
                // The mark is cleared before broadcasting, which lets a later restoreWorld call
                // queue this world again.
                recoveringWorlds.remove(worldKey);
                textBridge.broadcastRaw(textBridge.message(null, "messages.crash-recovery", placeholders));
            }
        });
    }
}
