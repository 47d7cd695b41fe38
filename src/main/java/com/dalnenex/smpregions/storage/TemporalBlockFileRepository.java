/*
 * Persists per-block restore records, one YAML file per block position under
 * cache/temporal_blocks/<world>/, through a coalescing queue. queueSave and queueDelete keep only
 * the newest pending operation for each position. Batches drain that queue on the shared
 * FileStorageExecutor in three ways: right after a change when immediate flushing is on, from a
 * repeating task started by startQueuedFlush, or synchronously through flushQueuedNow. Each save
 * writes a .yml.tmp file and moves it over the target, and loadAll reads every stored record back.
 */
package com.dalnenex.smpregions.storage;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TemporalBlockFileRepository {
    private final JavaPlugin plugin;
    private final File root;
    private final FileStorageExecutor executor;
    /**
     * Holds the newest record waiting to be written for each position. A later save for the same
     * position replaces the earlier one before it reaches disk.
     */
    private final Map<BlockPosition, TemporalBlockRecord> pendingSaves = new ConcurrentHashMap<BlockPosition, TemporalBlockRecord>();
    /**
     * Holds positions whose files are waiting to be deleted. It is a concurrent set, so queueing
     * threads and the flushing thread can use it without a lock.
     */
    private final Set<BlockPosition> pendingDeletes = Collections.newSetFromMap(new ConcurrentHashMap<BlockPosition, Boolean>());
    /**
     * Held for a whole batch, so a flushQueuedNow on a caller's thread and a batch on the executor
     * thread never interleave.
     */
    private final Object flushLock = new Object();
    /**
     * Batch size for executor-driven flushes; startQueuedFlush clamps it to at least 1.
     */
    private volatile int maxOperationsPerFlush = 1000;
    private volatile TaskHandle queuedFlushTask;
    /**
     * True while an immediate flush task is queued or running its batch, so a burst of changes
     * queues only one task.
     */
    private final AtomicBoolean immediateFlushQueued = new AtomicBoolean(false);
    private volatile boolean immediateFlushEnabled = true;

    public TemporalBlockFileRepository(JavaPlugin plugin, FileStorageExecutor executor) {
        this.plugin = plugin;
        this.executor = executor;
        this.root = new File(plugin.getDataFolder(), "cache/temporal_blocks");
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    public void startQueuedFlush(FoliaAPI foliaAPI, int intervalTicks, int maxOperationsPerFlush) {
        if (foliaAPI == null) {
            throw new IllegalArgumentException("foliaAPI");
        }
        // Cancels any earlier repeating task first, so calling this twice leaves only one running.
        stopQueuedFlush();
        this.maxOperationsPerFlush = Math.max(1, maxOperationsPerFlush);
        // Values below 1 are raised to 1; for example, an interval of 0 ticks becomes every tick.
        long period = Math.max(1L, intervalTicks);
        this.queuedFlushTask = foliaAPI.runAsyncRepeating(new Runnable() {
            @Override
            public void run() {
                // The repeating task only hands a batch to the executor, so the file work still
                // runs on the single storage thread.
                flushQueuedAsync();
            }
        }, period, period);
    }

    public void stopQueuedFlush() {
        TaskHandle handle = queuedFlushTask;
        queuedFlushTask = null;
        // Does nothing when no task is scheduled.
        if (handle != null) {
            handle.cancel();
        }
    }

    public void setImmediateFlushEnabled(boolean immediateFlushEnabled) {
        this.immediateFlushEnabled = immediateFlushEnabled;
    }

    public void saveAsync(TemporalBlockRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("record");
        }
        queueSave(record);
        scheduleImmediateFlushIfEnabled();
    }

    public void deleteAsync(TemporalBlockRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("record");
        }
        queueDelete(record);
        scheduleImmediateFlushIfEnabled();
    }

    private void scheduleImmediateFlushIfEnabled() {
        if (!immediateFlushEnabled) {
            return;
        }

        // Only one immediate flush task may be queued at a time.
        if (!immediateFlushQueued.compareAndSet(false, true)) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    flushQueuedBatch(maxOperationsPerFlush);
                } finally {
                    // The flag is cleared before the check below, so a change queued during this
                    // batch either starts its own task or is left for the follow-up task.
                    immediateFlushQueued.set(false);
                }

                // If the batch hit its limit, another task is queued for the rest instead of
                // waiting for the periodic flush; for example, 1500 pending with a limit of 1000
                // leaves 500 for the next task.
                if (!pendingSaves.isEmpty() || !pendingDeletes.isEmpty()) {
                    if (immediateFlushEnabled) {
                        scheduleImmediateFlushIfEnabled();
                    }
                }
            }
        });
    }

    public void queueSave(TemporalBlockRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("record");
        }
        // The opposite pending operation is removed first, so whichever of queueSave and
        // queueDelete is called last for a position decides what reaches disk.
        pendingDeletes.remove(record.position());
        pendingSaves.put(record.position(), record);
    }

    public void queueDelete(TemporalBlockRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("record");
        }
        // A delete cancels any unwritten save for the position, so a record saved and then deleted
        // in quick succession may never be written.
        pendingSaves.remove(record.position());
        pendingDeletes.add(record.position());
    }

    public void flushQueuedAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flushQueuedBatch(maxOperationsPerFlush);
            }
        });
    }

    public void flushQueuedNow() {
        // Drains everything on the calling thread, waiting on flushLock if the executor is in the
        // middle of a batch.
        flushQueuedBatch(Integer.MAX_VALUE);
    }

    private void flushQueuedBatch(int requestedLimit) {
        synchronized (flushLock) {
            // A zero or negative limit means no limit.
            int limit = requestedLimit <= 0 ? Integer.MAX_VALUE : requestedLimit;
            int processed = 0;
            // Deletes go first and count toward the limit; for example, a limit of 1000 with 300
            // pending deletes leaves room for 700 saves.
            processed += flushPendingDeletes(limit - processed);
            if (processed >= limit) {
                return;
            }
            processed += flushPendingSaves(limit - processed);
        }
    }

    private int flushPendingDeletes(int limit) {
        if (limit <= 0) {
            return 0;
        }
        int processed = 0;
        for (BlockPosition position : pendingDeletes) {
            if (processed >= limit) {
                break;
            }
            // remove returns false if a queueSave cancelled the delete in the meantime; then
            // nothing is deleted or counted.
            if (pendingDeletes.remove(position)) {
                deleteNow(position);
                processed++;
            }
        }
        return processed;
    }

    private int flushPendingSaves(int limit) {
        if (limit <= 0) {
            return 0;
        }
        int processed = 0;
        for (Map.Entry<BlockPosition, TemporalBlockRecord> entry : pendingSaves.entrySet()) {
            if (processed >= limit) {
                break;
            }
            TemporalBlockRecord record = entry.getValue();
            if (record == null) {
                pendingSaves.remove(entry.getKey());
                continue;
            }
            // The entry is removed only if its value is still this record, so a newer record
            // queued meanwhile stays pending for a later batch instead of being dropped.
            if (pendingSaves.remove(entry.getKey(), record)) {
                saveNow(record);
                processed++;
            }
        }
        return processed;
    }

    public void saveNow(TemporalBlockRecord record) {
        File worldDirectory = new File(root, record.position().world());
        if (!worldDirectory.exists()) {
            worldDirectory.mkdirs();
        }

        File file = resolveFile(record.position());
        // The data is written to the .tmp file first and then moved over the real file. When the
        // move is atomic, a reader of the .yml file sees either the old content or the new.
        File tempFile = resolveTempFile(record.position());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("world", record.position().world());
        yaml.set("x", record.position().x());
        yaml.set("y", record.position().y());
        yaml.set("z", record.position().z());
        yaml.set("region-key", record.regionKey());
        yaml.set("flow-group-id", record.flowGroupId());
        yaml.set("actor-uuid", record.actorUuid() == null ? null : record.actorUuid().toString());
        yaml.set("created-at", record.createdAt());
        yaml.set("change-kind", record.changeKind().name());
        yaml.set("expires-at", record.expiresAtMillis());
        yaml.set("original.material", record.originalSnapshot().materialName());
        // Written as an int; load casts it back to a byte.
        yaml.set("original.legacy-data", (int) record.originalSnapshot().legacyData());
        yaml.set("original.block-data", record.originalSnapshot().blockData());
        yaml.set("original.inventory", record.originalSnapshot().inventoryData());
        // Sign lines are stored as a YAML list and turned back into an array on load.
        yaml.set("original.sign-lines", Arrays.asList(record.originalSnapshot().signLines()));

        try {
            yaml.save(tempFile);
            replaceFile(tempFile, file);
        } catch (IOException exception) {
            // A failure in either the write or the move is logged here. The .tmp file can then be
            // left behind, and deleteNow removes it as well.
            plugin.getLogger().warning("Failed to save temporal block cache " + file.getAbsolutePath() + ": " + exception.getMessage());
        }
    }

    public void deleteNow(TemporalBlockRecord record) {
        deleteNow(record.position());
    }

    private void deleteNow(BlockPosition position) {
        File file = resolveFile(position);
        File tempFile = resolveTempFile(position);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Failed to delete temporal block file " + file.getAbsolutePath());
        }
        // Also removes a .yml.tmp file left behind by a failed save.
        if (tempFile.exists() && !tempFile.delete()) {
            plugin.getLogger().warning("Failed to delete temporal block file " + tempFile.getAbsolutePath());
        }
    }

    public List<TemporalBlockRecord> loadAll() {
        List<TemporalBlockRecord> records = new ArrayList<TemporalBlockRecord>();
        File[] worldDirectories = root.listFiles();
        if (worldDirectories == null) {
            return records;
        }

        for (File worldDirectory : worldDirectories) {
            if (worldDirectory == null || !worldDirectory.isDirectory()) {
                continue;
            }
            File[] files = worldDirectory.listFiles();
            if (files == null) {
                continue;
            }

            for (File file : files) {
                // Files ending in .yml.tmp fail the .yml suffix test, so unfinished saves are
                // never loaded.
                if (file == null || !file.isFile() || !file.getName().endsWith(".yml")) {
                    continue;
                }
                TemporalBlockRecord record = load(file);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    private TemporalBlockRecord load(File file) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            BlockPosition position = new BlockPosition(
                    yaml.getString("world"),
                    yaml.getInt("x"),
                    yaml.getInt("y"),
                    yaml.getInt("z")
            );
            // An absent or empty actor-uuid loads as no actor (null).
            String actor = yaml.getString("actor-uuid", "");
            long expiresAt = yaml.getLong("expires-at", 0L);
            // Missing keys fall back to defaults: change kind PLACED_BLOCK, material AIR, legacy
            // data 0, and empty strings for block data and inventory.
            return new TemporalBlockRecord(
                    position,
                    yaml.getString("region-key"),
                    actor == null || actor.isEmpty() ? null : UUID.fromString(actor),
                    yaml.getLong("created-at"),
                    expiresAt,
                    TemporalBlockRecord.ChangeKind.fromStorage(yaml.getString("change-kind", "PLACED_BLOCK")),
                    new BlockSnapshot(
                            yaml.getString("original.material", "AIR"),
                            (byte) yaml.getInt("original.legacy-data", 0),
                            yaml.getString("original.block-data", ""),
                            yaml.getString("original.inventory", ""),
                            yaml.getStringList("original.sign-lines").toArray(new String[0])
                    ),
                    yaml.getString("flow-group-id")
            );
        } catch (Exception exception) {
            // Any error, such as a malformed actor UUID, logs the file and skips only that record.
            plugin.getLogger().warning("Failed to load temporal block file " + file.getAbsolutePath() + ": " + exception.getMessage());
            return null;
        }
    }

    private File resolveFile(BlockPosition position) {
        // The path is root/<world>/<fileKey>.yml, shared by save and delete; the temp file sits
        // next to it with a .tmp suffix.
        return new File(new File(root, position.world()), position.fileKey() + ".yml");
    }

    private File resolveTempFile(BlockPosition position) {
        return new File(new File(root, position.world()), position.fileKey() + ".yml.tmp");
    }

    // Prefers an atomic move, falling back to a plain replace where unsupported.
    private void replaceFile(File source, File target) throws IOException {
        try {
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            // This is the same move without the atomic guarantee; REPLACE_EXISTING still
            // overwrites an older file.
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }
}
