/*
 * Stores temporal sub-chunk snapshots as one YAML file per sub-chunk, at
 * cache/temporal_subchunks/<world>/<x>_<y>_<z>.yml under the plugin data folder, and reads them
 * back. saveAsync and deleteAsync validate on the caller's thread and then hand saveNow or
 * deleteNow to the FileStorageExecutor. loadAll and loadWorld read on the calling thread. Every
 * save writes a sibling .yml.tmp file and then moves it over the real file, so both delete paths
 * also remove that temp file. load rebuilds a snapshot from exactly the keys saveNow writes, and
 * loadAll deletes any files beyond its cap.
 */
package com.dalnenex.smpregions.storage;

import com.dalnenex.smpregions.model.BlockSnapshot;
import com.dalnenex.smpregions.model.SubChunkKey;
import com.dalnenex.smpregions.model.TemporalSubChunkSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TemporalSubChunkSnapshotFileRepository {
    private final JavaPlugin plugin;
    private final FileStorageExecutor executor;
    /**
     * Directory holding one subdirectory per world name. If creating it fails, listFiles returns
     * null in loadAll and the load yields an empty list instead of throwing.
     */
    private final File root;

    public TemporalSubChunkSnapshotFileRepository(JavaPlugin plugin, FileStorageExecutor executor) {
        if (plugin == null || executor == null) {
            throw new IllegalArgumentException("dependencies");
        }
        this.plugin = plugin;
        this.executor = executor;
        this.root = new File(plugin.getDataFolder(), "cache/temporal_subchunks");
        if (!this.root.exists()) {
            this.root.mkdirs();
        }
    }

    /**
     * The null check runs before queueing, so a bad call throws to the caller rather than inside
     * the executor task. The task keeps a reference to the snapshot, so whatever state it holds
     * when saveNow runs is what gets written.
     */
    public void saveAsync(final TemporalSubChunkSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot");
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveNow(snapshot);
            }
        });
    }

    /**
     * Deletion depends only on the key, because the file path is derived from the key alone.
     */
    public void deleteAsync(TemporalSubChunkSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot");
        }
        deleteAsync(snapshot.key());
    }

    public void deleteAsync(SubChunkKey key) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                deleteNow(key);
            }
        });
    }

    public List<TemporalSubChunkSnapshot> loadAll() {
        return loadAll(Integer.MAX_VALUE);
    }

    /**
     * A cap of zero or less is raised to 1, so at least one snapshot is kept. Only snapshots that
     * load successfully count toward the cap, and unreadable files are skipped and left on disk.
     * Once the cap is reached, every further .yml file is deleted along with its .tmp. For
     * example, with a cap of 2 and files 0_0_0.yml, 1_0_0.yml and 2_0_0.yml in one world, the
     * first two load and the third is deleted. World directories are visited in listFiles order,
     * and only the files inside each directory are sorted.
     */
    public List<TemporalSubChunkSnapshot> loadAll(int maxSnapshots) {
        final int limit = Math.max(1, maxSnapshots);
        List<TemporalSubChunkSnapshot> records = new ArrayList<TemporalSubChunkSnapshot>();
        File[] worldDirs = root.listFiles();
        if (worldDirs == null) {
            return records;
        }

        for (File worldDir : worldDirs) {
            if (worldDir == null || !worldDir.isDirectory()) {
                continue;
            }

            File[] files = worldDir.listFiles();
            if (files == null) {
                continue;
            }

            Arrays.sort(files); // ensure deterministic order
            for (File file : files) {
                // Leftover temp files end in .yml.tmp rather than .yml, so this filter skips them.
                if (file == null || !file.isFile() || !file.getName().endsWith(".yml")) {
                    continue;
                }

                if (records.size() >= limit) {
                    deleteFilePair(file);
                    continue;
                }

                TemporalSubChunkSnapshot snapshot = load(file);
                if (snapshot != null) {
                    records.add(snapshot);
                }
            }
        }

        return records;
    }

    /**
     * Reads a single world directory with no cap and no cleanup, in whatever order listFiles
     * returns. A null or blank world name gives an empty list without touching the disk.
     */
    public List<TemporalSubChunkSnapshot> loadWorld(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return new ArrayList<TemporalSubChunkSnapshot>();
        }

        List<TemporalSubChunkSnapshot> records = new ArrayList<TemporalSubChunkSnapshot>();
        File worldDir = new File(root, worldName);
        if (!worldDir.exists() || !worldDir.isDirectory()) {
            return records;
        }

        File[] files = worldDir.listFiles();
        if (files == null) {
            return records;
        }

        for (File file : files) {
            if (file == null || !file.isFile() || !file.getName().endsWith(".yml")) {
                continue;
            }

            TemporalSubChunkSnapshot snapshot = load(file);
            if (snapshot != null) {
                records.add(snapshot);
            }
        }

        return records;
    }

    /**
     * Creates the world directory on demand, because resolveFile and resolveTempFile only build
     * paths. Each key here has to match the one load reads back.
     */
    private void saveNow(TemporalSubChunkSnapshot snapshot) {
        SubChunkKey key = snapshot.key();
        File worldDir = new File(root, key.world());
        if (!worldDir.exists()) {
            worldDir.mkdirs();
        }

        File file = resolveFile(key);
        File tempFile = resolveTempFile(key);

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("world", key.world());
        yaml.set("sub-chunk-x", key.subChunkX());
        yaml.set("sub-chunk-y", key.subChunkY());
        yaml.set("sub-chunk-z", key.subChunkZ());
        yaml.set("region-key", snapshot.regionKey());
        yaml.set("captured-at", snapshot.capturedAtMillis());
        yaml.set("pending-scan", snapshot.pendingScan());
        List<Integer> includedIndexes = snapshot.includedIndexes();
        yaml.set("included-indexes", includedIndexes);
        yaml.set("authoritative-indexes", snapshot.authoritativeIndexes());

        Map<Integer, BlockSnapshot> nonAir = snapshot.nonAirOriginals();
        List<Map<?, ?>> blocksConfig = new ArrayList<Map<?, ?>>();
        for (Map.Entry<Integer, BlockSnapshot> entry : nonAir.entrySet()) {
            BlockSnapshot original = entry.getValue();
            Map<String, Object> blockMap = new LinkedHashMap<String, Object>();
            blockMap.put("index", entry.getKey());
            blockMap.put("material", original.materialName());
            // The byte is widened to int so that load can read it back through Number.intValue.
            blockMap.put("legacy-data", (int) original.legacyData());
            blockMap.put("block-data", original.blockData());
            blockMap.put("inventory", original.inventoryData());
            // Sign lines are stored as a YAML list, which load turns back into a String array
            // entry by entry.
            blockMap.put("sign-lines", Arrays.asList(original.signLines()));
            blocksConfig.add(blockMap);
        }
        yaml.set("blocks", blocksConfig);

        // If writing or moving fails, the existing .yml stays as it was and the error is only
        // logged. A stray .tmp is overwritten by the next save of the same key, or removed by a
        // delete.
        try {
            yaml.save(tempFile);
            replaceFile(tempFile, file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save temporal subchunk snapshot "
                    + file.getAbsolutePath() + ": " + exception.getMessage());
        }
    }

    /**
     * Missing coordinates default to 0, a missing region key defaults to an empty string, and a
     * missing capture time defaults to now. Included air indexes are applied first, then block
     * entries, then authoritative indexes. Only authoritative indexes within 0 to VOLUME-1 are
     * kept. Any exception, such as a non-numeric legacy-data value failing its cast, is logged and
     * returns null, so loadAll skips that file.
     */
    private TemporalSubChunkSnapshot load(File file) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            String world = yaml.getString("world");
            int subChunkX = yaml.getInt("sub-chunk-x");
            int subChunkY = yaml.getInt("sub-chunk-y");
            int subChunkZ = yaml.getInt("sub-chunk-z");
            SubChunkKey key = new SubChunkKey(world, subChunkX, subChunkY, subChunkZ);

            String regionKey = yaml.getString("region-key", "");
            long capturedAt = yaml.getLong("captured-at", System.currentTimeMillis());

            TemporalSubChunkSnapshot snapshot = new TemporalSubChunkSnapshot(key, regionKey, capturedAt);
            snapshot.setPendingScan(yaml.getBoolean("pending-scan", false));
            List<Integer> includedIndexes = yaml.getIntegerList("included-indexes");
            for (Integer idx : includedIndexes) {
                if (idx != null) snapshot.includeAir(idx);
            }

            List<?> blocksList = yaml.getList("blocks");
            if (blocksList != null) {
                for (Object item : blocksList) {
                    if (!(item instanceof Map)) continue;
                    Map<?, ?> blockMap = (Map<?, ?>) item;
                    Object indexObj = blockMap.get("index");
                    // Entries without an Integer index are dropped silently instead of failing the
                    // whole file.
                    if (!(indexObj instanceof Integer)) continue;
                    int index = (Integer) indexObj;

                    // Absent fields fall back to AIR, data 0, and empty block-data and inventory
                    // strings. An absent sign-lines list becomes an empty array.
                    String material = blockMap.get("material") == null ? "AIR" : blockMap.get("material").toString();
                    int legacyData = blockMap.get("legacy-data") == null ? 0 : ((Number) blockMap.get("legacy-data")).intValue();
                    String blockData = blockMap.get("block-data") == null ? "" : blockMap.get("block-data").toString();
                    String inventory = blockMap.get("inventory") == null ? "" : blockMap.get("inventory").toString();

                    List<?> signLinesList = blockMap.get("sign-lines") == null ? new ArrayList<Object>() : (List<?>) blockMap.get("sign-lines");
                    String[] signLines = new String[signLinesList.size()];
                    for (int i = 0; i < signLinesList.size(); i++) {
                        signLines[i] = signLinesList.get(i) == null ? "" : signLinesList.get(i).toString();
                    }

                    snapshot.includeSnapshot(index, new BlockSnapshot(material, (byte) legacyData, blockData, inventory, signLines));
                }
            }

            List<Integer> authoritativeIndexes = yaml.getIntegerList("authoritative-indexes");
            for (Integer idx : authoritativeIndexes) {
                if (idx != null && idx >= 0 && idx < TemporalSubChunkSnapshot.VOLUME) {
                    snapshot.markAuthoritative(idx);
                }
            }

            return snapshot;
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to load temporal subchunk snapshot file "
                    + file.getAbsolutePath() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Derives the temp name by appending .tmp, which matches resolveTempFile. Delete failures are
     * logged rather than thrown, so the scan in loadAll continues.
     */
    private void deleteFilePair(File file) {
        if (file == null) {
            return;
        }
        File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Failed to delete excess temporal subchunk snapshot file " + file.getAbsolutePath());
        }
        if (tempFile.exists() && !tempFile.delete()) {
            plugin.getLogger().warning("Failed to delete excess temporal subchunk snapshot temp file " + tempFile.getAbsolutePath());
        }
    }

    /**
     * Removes both the final file and any leftover temp file for the key. Files that don't exist
     * are ignored.
     */
    private void deleteNow(SubChunkKey key) {
        File file = resolveFile(key);
        File tempFile = resolveTempFile(key);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Failed to delete temporal subchunk snapshot file " + file.getAbsolutePath());
        }
        if (tempFile.exists() && !tempFile.delete()) {
            plugin.getLogger().warning("Failed to delete temporal subchunk snapshot temp file " + tempFile.getAbsolutePath());
        }
    }

    /**
     * The world name is used as the directory name as it stands. For example, key (world, 3, -1,
     * 7) maps to root/world/3_-1_7.yml.
     */
    private File resolveFile(SubChunkKey key) {
        return new File(new File(root, key.world()),
                key.subChunkX() + "_" + key.subChunkY() + "_" + key.subChunkZ() + ".yml");
    }

    private File resolveTempFile(SubChunkKey key) {
        return new File(new File(root, key.world()),
                key.subChunkX() + "_" + key.subChunkY() + "_" + key.subChunkZ() + ".yml.tmp");
    }

    /**
     * Tries an atomic replace first. A filesystem that rejects atomic moves gets a plain replacing
     * move instead. Any other IOException propagates to saveNow, which logs it.
     */
    private void replaceFile(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
