/*
 * Keeps a map of player UUIDs to last known names in player-cache.yml in the plugin data folder,
 * under a players section keyed by UUID. loadAll reads it back in file order. saveNow rewrites the
 * whole file. saveAsync queues that rewrite on the shared FileStorageExecutor, so it runs in order
 * with the other repositories' writes.
 */
package com.dalnenex.smpregions.storage;

import com.dalnenex.smpregions.model.PlayerIdentity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerIdentityCacheRepository {
    private final JavaPlugin plugin;
    private final File cacheFile;
    private final FileStorageExecutor executor;

    public PlayerIdentityCacheRepository(JavaPlugin plugin, FileStorageExecutor executor) {
        this.plugin = plugin;
        this.executor = executor;
        this.cacheFile = new File(plugin.getDataFolder(), "player-cache.yml");
    }

    public Map<UUID, PlayerIdentity> loadAll() {
        LinkedHashMap<UUID, PlayerIdentity> identities = new LinkedHashMap<UUID, PlayerIdentity>();
        if (!cacheFile.exists()) {
            return identities;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(cacheFile);
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) {
            return identities;
        }

        // Each key must parse as a UUID. A bad key is logged and skipped rather than failing the
        // whole load, and a missing name gives a null name.
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                identities.put(
                        uuid,
                        new PlayerIdentity(
                                uuid,
                                section.getString(key + ".name")
                        )
                );
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid cached player UUID: " + key);
            }
        }
        return identities;
    }

    public void saveAsync(Map<UUID, PlayerIdentity> identities) {
        // Copying here means later changes to the caller's map do not change which entries the
        // queued write sees. The PlayerIdentity values themselves are shared, not copied.
        final LinkedHashMap<UUID, PlayerIdentity> snapshot = new LinkedHashMap<UUID, PlayerIdentity>(identities);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveNow(snapshot);
            }
        });
    }

    public void saveNow(Map<UUID, PlayerIdentity> identities) {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("players", null);
        // Null identities are skipped, and the file key comes from the identity's own UUID rather
        // than the map key.
        for (PlayerIdentity identity : identities.values()) {
            if (identity == null) {
                continue;
            }
            String path = "players." + identity.uuid().toString();
            yaml.set(path + ".name", identity.lastKnownName());
        }

        try {
            // A failed write is only logged; the caller is not told.
            yaml.save(cacheFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save player cache: " + exception.getMessage());
        }
    }
}
