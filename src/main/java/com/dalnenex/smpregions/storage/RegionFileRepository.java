/*
 * Stores each region as its own YAML file under regions/<world>/, named after the region, or
 * __global__ for a world's global region. loadAll walks every world folder and parses each .yml
 * file through load, which drops unreadable or incomplete files with a warning instead of failing.
 * saveNow and deleteNow resolve the same path from the definition's world and name. Their async
 * variants queue on the shared FileStorageExecutor, so writes and deletes run in call order.
 * Owners and members are stored as lists of uuid/name maps.
 */
package com.dalnenex.smpregions.storage;

import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.model.RegionBounds;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionDomains;
import com.dalnenex.smpregions.model.RegionFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegionFileRepository {
    private final JavaPlugin plugin;
    private final File regionsRoot;
    private final FileStorageExecutor executor;

    public RegionFileRepository(JavaPlugin plugin, FileStorageExecutor executor) {
        this.plugin = plugin;
        this.executor = executor;
        this.regionsRoot = new File(plugin.getDataFolder(), "regions");
        if (!regionsRoot.exists()) {
            regionsRoot.mkdirs();
        }
    }

    public List<RegionDefinition> loadAll() {
        List<RegionDefinition> definitions = new ArrayList<RegionDefinition>();
        if (!regionsRoot.exists()) {
            return definitions;
        }

        // listFiles returns null if the folder cannot be read, which yields an empty result.
        File[] worlds = regionsRoot.listFiles();
        if (worlds == null) {
            return definitions;
        }

        for (File worldDirectory : worlds) {
            if (worldDirectory == null || !worldDirectory.isDirectory()) {
                continue;
            }

            File[] files = worldDirectory.listFiles();
            if (files == null) {
                continue;
            }

            for (File file : files) {
                // Only regular files ending in .yml are parsed; anything else in a world folder is
                // ignored.
                if (file == null || !file.isFile() || !file.getName().endsWith(".yml")) {
                    continue;
                }

                RegionDefinition definition = load(file);
                if (definition != null) {
                    definitions.add(definition);
                }
            }
        }
        return definitions;
    }

    public RegionDefinition load(File file) {
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            String world = yaml.getString("world");
            boolean global = yaml.getBoolean("global", false);
            // The file name minus .yml is the default name when the name key is absent; for
            // example, spawn.yml gives spawn.
            String fallbackName = file.getName().endsWith(".yml")
                    ? file.getName().substring(0, file.getName().length() - 4)
                    : file.getName();
            String name = yaml.getString("name", fallbackName);
            String parentName = yaml.getString("parent");
            // A region without a world cannot be placed, so the file is skipped and null returned.
            if (world == null || name == null) {
                plugin.getLogger().warning("Skipping invalid region file " + file.getAbsolutePath());
                return null;
            }

            RegionBounds bounds;
            // Global regions carry no corner points; their bounds come from the world name alone.
            if (global) {
                bounds = RegionBounds.global(world);
            } else {
                String pos1 = yaml.getString("pos1");
                String pos2 = yaml.getString("pos2");
                // A non-global region needs both corners; if either is missing, the file is
                // skipped.
                if (pos1 == null || pos2 == null) {
                    plugin.getLogger().warning("Skipping invalid region file " + file.getAbsolutePath());
                    return null;
                }

                // Coordinates are stored as "x,y,z" text. A malformed value throws, and the outer
                // catch turns that into a logged skip.
                int[] first = parseCoords(pos1);
                int[] second = parseCoords(pos2);
                bounds = new RegionBounds(world, first[0], first[1], first[2], second[0], second[1], second[2]);
            }

            Map<String, String> rawFlags = new LinkedHashMap<String, String>();
            ConfigurationSection flagsSection = yaml.getConfigurationSection("flags");
            if (flagsSection != null) {
                for (String key : flagsSection.getKeys(false)) {
                    String value = flagsSection.getString(key);
                    if (value != null) {
                        // Flag keys are lowercased and values trimmed, so a key PvP with value "
                        // deny " loads as pvp mapped to deny.
                        rawFlags.put(key.toLowerCase(Locale.ROOT), value.trim());
                    }
                }
            }

            RegionDomains domains = new RegionDomains(
                    loadActorRefs(file, yaml.getMapList("owners"), "owners"),
                    loadActorRefs(file, yaml.getMapList("members"), "members")
            );

            // When keys are missing, the defaults are disabled, priority 0, reset-every 5 and
            // next-reset-at 0. A negative reset-every is clamped to 0.
            return new RegionDefinition(
                    name,
                    yaml.getBoolean("enabled", false),
                    yaml.getInt("priority", 0),
                    Math.max(0, yaml.getInt("reset-every", 5)),
                    yaml.getLong("next-reset-at", 0L),
                    bounds,
                    new RegionFlags(rawFlags),
                    parentName,
                    domains
            );
        } catch (Exception exception) {
            // Any parse or construction error, such as a bad number in pos1, logs the path and
            // message and skips only this file.
            plugin.getLogger().warning(
                    "Failed to load region file " + file.getAbsolutePath() + ": " + exception.getMessage()
            );
            return null;
        }
    }

    /**
     * The same definition object is handed to the task and is read only when the task runs.
     */
    public void saveAsync(final RegionDefinition definition) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveNow(definition);
            }
        });
    }

    public void saveNow(RegionDefinition definition) {
        File worldDirectory = new File(regionsRoot, definition.bounds().worldName());
        if (!worldDirectory.exists()) {
            worldDirectory.mkdirs();
        }

        // Global regions always use the fixed __global__ file name, so a world folder holds one
        // global file whatever the region is called.
        String fileName = definition.isGlobal() ? "__global__" : definition.name();
        File file = new File(worldDirectory, fileName + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", definition.name());
        yaml.set("enabled", definition.enabled());
        // Global regions are saved with RegionDefinition.GLOBAL_PRIORITY rather than their own
        // priority value.
        yaml.set("priority", definition.isGlobal() ? RegionDefinition.GLOBAL_PRIORITY : definition.priority());
        yaml.set("reset-every", definition.resetEveryMinutes());
        yaml.set("next-reset-at", definition.nextResetAtMillis());
        yaml.set("world", definition.bounds().worldName());
        yaml.set("global", definition.isGlobal());
        yaml.set("parent", definition.parentName());
        yaml.set("owners", serializeActorRefs(definition.domains().owners()));
        yaml.set("members", serializeActorRefs(definition.domains().members()));

        if (definition.isGlobal()) {
            yaml.set("pos1", null);
            yaml.set("pos2", null);
        } else {
            // pos1 is written as the minimum corner and pos2 as the maximum, e.g. 10,64,-5 and
            // 20,80,5. load passes them back in that order to the RegionBounds constructor.
            yaml.set(
                    "pos1",
                    definition.bounds().minX() + "," +
                            definition.bounds().minY() + "," +
                            definition.bounds().minZ()
            );
            yaml.set(
                    "pos2",
                    definition.bounds().maxX() + "," +
                            definition.bounds().maxY() + "," +
                            definition.bounds().maxZ()
            );
        }

        yaml.set("flags", null);
        // Each raw flag becomes flags.<key>, the section that load reads back.
        for (Map.Entry<String, String> entry : definition.flags().asRawMap().entrySet()) {
            yaml.set("flags." + entry.getKey(), entry.getValue());
        }

        try {
            // The whole file is rewritten; an IOException is only logged.
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save region " + definition.name() + ": " + exception.getMessage());
        }
    }

    public void deleteAsync(final RegionDefinition definition) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deleteNow(definition);
            }
        });
    }

    public void deleteNow(RegionDefinition definition) {
        String fileName = definition.isGlobal() ? "__global__" : definition.name();
        // This is the same path saveNow writes. A missing file is not an error; only a failed
        // delete is logged.
        File file = new File(new File(regionsRoot, definition.bounds().worldName()), fileName + ".yml");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Failed to delete region file " + file.getAbsolutePath());
        }
    }

    private int[] parseCoords(String input) {
        // Input like "1, 64 ,-3" splits into three parts, which are trimmed and parsed to [1, 64,
        // -3]. Any other part count or a non-integer throws IllegalArgumentException
        // (NumberFormatException is a subclass).
        String[] split = input.split(",");
        if (split.length != 3) {
            throw new IllegalArgumentException("Invalid coords " + input);
        }

        return new int[]{
                Integer.parseInt(split[0].trim()),
                Integer.parseInt(split[1].trim()),
                Integer.parseInt(split[2].trim())
        };
    }

    private LinkedHashSet<RegionActorRef> loadActorRefs(File file, List<Map<?, ?>> rawActors, String path) {
        LinkedHashSet<RegionActorRef> actors = new LinkedHashSet<RegionActorRef>();
        if (rawActors == null) {
            return actors;
        }

        for (Map<?, ?> rawActor : rawActors) {
            if (rawActor == null) {
                continue;
            }
            // A missing uuid becomes the string "null", which UUID.fromString rejects, so the
            // entry is logged and skipped.
            Object rawUuid = rawActor.get("uuid");
            try {
                UUID uuid = UUID.fromString(String.valueOf(rawUuid).trim());
                Object rawName = rawActor.get("name");
                // The name is optional; an absent name becomes null rather than the text "null".
                String lastKnownName = rawName == null ? null : String.valueOf(rawName);
                actors.add(new RegionActorRef(uuid, lastKnownName));
            } catch (Exception exception) {
                plugin.getLogger().warning(
                        "Skipping invalid " + path + " actor in region file "
                                + file.getAbsolutePath() + ": " + rawActor
                );
            }
        }
        return actors;
    }

    private List<Map<String, Object>> serializeActorRefs(Set<RegionActorRef> actors) {
        List<Map<String, Object>> serialized = new ArrayList<Map<String, Object>>();
        for (RegionActorRef actor : actors) {
            LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
            // Each actor is written as a uuid/name map, the shape loadActorRefs reads back, with
            // the UUID lowercased.
            values.put("uuid", actor.uuid().toString().toLowerCase(Locale.ROOT));
            values.put("name", actor.lastKnownName());
            serialized.add(values);
        }
        return serialized;
    }
}
