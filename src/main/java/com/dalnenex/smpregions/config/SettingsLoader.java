/*
 * load builds the owner and member role settings first, because PluginSettings requires their
 * DomainAccessSettings, then passes that object last along with every other value. Nothing is
 * cached between calls, and each call returns a new PluginSettings.
 */
package com.dalnenex.smpregions.config;

import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Single (re)load point for plugin configuration. Reloads the plugin config and reads every
 * value once per call, applying bounds and defaults before building {@link PluginSettings}.
 */
public final class SettingsLoader {

  private SettingsLoader() {}

  public static PluginSettings load(JavaPlugin plugin) {
    // saveDefaultConfig writes the bundled config.yml only when no file exists, so existing edits
    // are kept. Running it before reloadConfig gives a first start a file to read.
    plugin.saveDefaultConfig();
    plugin.reloadConfig();

    // getConfig returns the configuration just loaded by reloadConfig, so every read below sees
    // the file as of this call.
    FileConfiguration config = plugin.getConfig();

    // Domain Access Settings
    DomainRoleSettings ownerSettings =
        new DomainRoleSettings(
            stringListOrDefault(
                config,
                "domains.owners.bypass-flags",
                Arrays.asList("build", "block-break", "block-place", "entity-place")),
            stringListOrDefault(
                config,
                "domains.owners.allowed-capabilities",
                Arrays.asList(
                    "info", "addmember", "removemember", "addowner", "removeowner")));

    // Members share the owners' four default bypass flags but default to only the info capability.
    // A configured list replaces the default entirely rather than merging with it.
    DomainRoleSettings memberSettings =
        new DomainRoleSettings(
            stringListOrDefault(
                config,
                "domains.members.bypass-flags",
                Arrays.asList("build", "block-break", "block-place", "entity-place")),
            stringListOrDefault(
                config, "domains.members.allowed-capabilities", Arrays.asList("info")));

    DomainAccessSettings domainAccessSettings =
        new DomainAccessSettings(ownerSettings, memberSettings);

    // Arguments are positional and follow the PluginSettings constructor order. Math.max and
    // Math.min clamp the ints: for example, max-blocks-per-tick 0 gives 1 and 35 gives 20. Keys
    // mix the temporal-block and temporal-blocks prefixes, so each path must be kept exactly as
    // written.
    return new PluginSettings(
        config.getString("general.default-language", "en"),
        config.getBoolean("general.use-player-move-event", true),
        config.getBoolean("general.build-denied-adventure-mode", true),
        config.getBoolean("general.use-physics-event", false),
        Math.max(1, config.getInt("general.max-reset-blocks-per-tick", 150)),
        Math.max(5, config.getInt("general.reset-check-interval-seconds", 60)),
        Math.max(1, config.getInt("general.save-before-disable-timeout-seconds", 10)),
        Math.max(1, config.getInt("general.temporal-storage-flush-interval-ticks", 40)),
        Math.max(1, config.getInt("general.temporal-storage-max-operations-per-flush", 1000)),
        config.getBoolean("temporal-blocks.storage.immediate-writes", true),
        config.getBoolean("temporal-block.restore-block-from-to", true),
        config.getBoolean("temporal-block.restore-block-physics", false),
        config.getBoolean("temporal-block.restore-block-physics-neighbors", false),
        config.getBoolean("temporal-block.restore-entity-change-block", true),
        config.getBoolean("temporal-block.restore-block-ignite", true),
        config.getBoolean("temporal-block.restore-pistons", true),
        config.getBoolean("temporal-block.restore-bucket-empty", true),
        config.getBoolean("temporal-block.restore-bucket-fill", true),
        config.getBoolean("temporal-block.prevent-cross-region-water-flow", true),
        config.getBoolean("temporal-block.prevent-cross-region-piston-movement", true),
        Math.max(1, config.getInt("temporal-block.verification-delay-ticks", 1)),
        Math.max(1, config.getInt("temporal-block.pending-candidate-timeout-ticks", 40)),
        Math.max(1, Math.min(20, config.getInt("temporal-block.max-blocks-per-tick", 20))),
        config.getBoolean("temporal-blocks.individual-timers.enabled", true),
        Math.max(1, config.getInt("temporal-blocks.individual-timers.lifetime-seconds", 30)),
        Math.max(10, config.getInt("temporal-blocks.individual-timers.scan-interval-ticks", 20)),
        config.getBoolean("temporal-blocks.holograms.enabled", true),
        Math.max(10, config.getInt("temporal-blocks.holograms.update-interval-ticks", 20)),
        config.getString("temporal-blocks.holograms.line", "<yellow><seconds>s</yellow>"),
        config.getBoolean("temporal-block.subchunk-scan.enabled", true),
        Math.max(1, Math.min(20, config.getInt("temporal-block.subchunk-scan.max-subchunks-per-second", 10))),
        Math.max(1, Math.min(1024, config.getInt("temporal-block.subchunk-scan.max-captured-subchunks", 512))),
        Math.max(0L, config.getLong("general.action-message-cooldown-ms", 1000L)),
        config.getString("general.announce-prefix", "<gold><bold>SMP Regions</bold></gold><gray> » </gray>"),
        config.getString("wand.material", "BLAZE_ROD"),
        config.getString("wand.name", "<gold>SMP Regions Wand</gold>"),
        config.getStringList("wand.lore"),
        domainAccessSettings);
  }

  /**
   * Falls back to the default when the key is absent or its list is empty. So an explicit empty
   * list such as bypass-flags: [] cannot clear the defaults and still yields them.
   */
  private static List<String> stringListOrDefault(
      FileConfiguration config,
      String path,
      List<String> fallback) {

    List<String> values = config.getStringList(path);
    if (!config.contains(path) || values == null || values.isEmpty()) {
      return fallback;
    }

    return values;
  }
}
