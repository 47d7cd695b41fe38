/*
 * Bootstraps the region plugin. onEnable creates the objects that last for the whole enabled
 * lifetime: the Folia scheduler wrapper, the chunk-ticket and time-packet bridges, the file
 * storage executor and the selection manager. It then calls reloadPlugin to build every
 * settings-dependent service, registers listeners, the smprg command and an optional rg alias, and
 * starts crash recovery. reloadPlugin can run again later. It stops the services it will replace,
 * rereads settings and language files, and rebuilds the rest, while the temporal block manager,
 * reset queue, mutation fence and chunk retention service are created once and only reconfigured.
 * onDisable stops timed work before it flushes region and temporal data and closes the storage
 * executor, and other code reaches the current services through the static instance and its
 * accessors.
 */
package com.dalnenex.smpregions;

import com.dalnenex.smpregions.api.SMPRegionsApi;
import com.dalnenex.smpregions.command.RgAliasRegistrar;
import com.dalnenex.smpregions.command.SMPRegionsCommand;
import com.dalnenex.smpregions.compat.chunk.ChunkTicketBridge;
import com.dalnenex.smpregions.compat.chunk.ChunkTicketBridgeFactory;
import com.dalnenex.smpregions.compat.text.TextBridge;
import com.dalnenex.smpregions.compat.time.TimePacketBridge;
import com.dalnenex.smpregions.compat.time.TimePacketBridgeFactory;
import com.dalnenex.smpregions.config.PluginSettings;
import com.dalnenex.smpregions.config.SettingsLoader;
import com.dalnenex.smpregions.listener.BlockBreakListener;
import com.dalnenex.smpregions.listener.BlockPlaceListener;
import com.dalnenex.smpregions.listener.BuildDeniedAdventureModeListener;
import com.dalnenex.smpregions.listener.DropRestrictionListener;
import com.dalnenex.smpregions.listener.EnderPearlProjectileRestrictionListener;
import com.dalnenex.smpregions.listener.EnderPearlRestrictionListener;
import com.dalnenex.smpregions.listener.EntityPlaceRestrictionListener;
import com.dalnenex.smpregions.listener.FireAndLavaRestrictionListener;
import com.dalnenex.smpregions.listener.HealthDecayRestrictionListener;
import com.dalnenex.smpregions.listener.HungerDecayRestrictionListener;
import com.dalnenex.smpregions.listener.InteractionRestrictionListener;
import com.dalnenex.smpregions.listener.InvincibilityRestrictionListener;
import com.dalnenex.smpregions.listener.NaturalHealthRegenRestrictionListener;
import com.dalnenex.smpregions.listener.PlayerMoveListener;
import com.dalnenex.smpregions.listener.PlayerStateCleanupListener;
import com.dalnenex.smpregions.listener.PortalRestrictionListener;
import com.dalnenex.smpregions.listener.PvpRestrictionListener;
import com.dalnenex.smpregions.listener.RegionInfoProbeListener;
import com.dalnenex.smpregions.listener.TemporalBlockMutationListener;
import com.dalnenex.smpregions.listener.TimeLockNaturalSpawnListener;
import com.dalnenex.smpregions.listener.TimeLockPlayerListener;
import com.dalnenex.smpregions.listener.WandListener;
import com.dalnenex.smpregions.listener.WorldLoadListener;
import com.dalnenex.smpregions.service.ActionMessageThrottle;
import com.dalnenex.smpregions.service.BuildDeniedAdventureModeService;
import com.dalnenex.smpregions.service.BuiltinRegionFlags;
import com.dalnenex.smpregions.service.ChunkRetentionPolicy;
import com.dalnenex.smpregions.service.CrashRecoveryService;
import com.dalnenex.smpregions.service.ListenerBootstrap;
import com.dalnenex.smpregions.service.ModernKnockbackHookRegistrar;
import com.dalnenex.smpregions.service.PermanentBlockMutationService;
import com.dalnenex.smpregions.service.PermanentMutationFence;
import com.dalnenex.smpregions.service.PlayerIdentityService;
import com.dalnenex.smpregions.service.RegionAssociationResolver;
import com.dalnenex.smpregions.service.RegionCapabilityService;
import com.dalnenex.smpregions.service.RegionChunkRetentionService;
import com.dalnenex.smpregions.service.RegionFlagRegistry;
import com.dalnenex.smpregions.service.RegionInfoPresenter;
import com.dalnenex.smpregions.service.RegionManager;
import com.dalnenex.smpregions.service.RegionResetScheduler;
import com.dalnenex.smpregions.service.RegionTimeLockService;
import com.dalnenex.smpregions.service.RegionVitalFlagService;
import com.dalnenex.smpregions.service.ResetQueueService;
import com.dalnenex.smpregions.service.SMPRegionPlayerStateService;
import com.dalnenex.smpregions.service.SelectionManager;
import com.dalnenex.smpregions.service.TemporalBlockExpiryService;
import com.dalnenex.smpregions.service.TemporalBlockManager;
import com.dalnenex.smpregions.service.TemporalBlockMutationCandidateService;
import com.dalnenex.smpregions.service.TemporalBlockVisualService;
import com.dalnenex.smpregions.service.TemporalSubChunkScanService;
import com.dalnenex.smpregions.service.WandService;
import com.dalnenex.smpregions.service.WindChargeImpactShieldService;
import com.dalnenex.smpregions.storage.FileStorageExecutor;
import com.dalnenex.smpregions.storage.PlayerIdentityCacheRepository;
import com.dalnenex.smpregions.storage.RegionFileRepository;
import com.dalnenex.smpregions.storage.TemporalBlockFileRepository;
import com.dalnenex.smpregions.storage.TemporalSubChunkSnapshotFileRepository;
import com.dalnenex.smpregions.util.FoliaAPI;
import com.dalnenex.smpregions.util.YamlMaps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entry point.
 */
public final class SMPRegions extends JavaPlugin {
    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so it is null outside an
     * enabled lifetime.
     */
    private static SMPRegions instance;

    private PluginSettings settings;
    private FoliaAPI foliaAPI;
    private FileStorageExecutor fileStorageExecutor;
    private TextBridge textBridge;
    private RegionFlagRegistry regionFlagRegistry;
    private RegionManager regionManager;
    private SMPRegionsApi api;
    private RegionInfoPresenter regionInfoPresenter;
    /**
     * Built once in onEnable rather than in reloadPlugin, so player selections survive a reload.
     */
    private SelectionManager selectionManager;
    private TemporalBlockManager temporalBlockManager;
    private ResetQueueService resetQueueService;
    private RegionResetScheduler regionResetScheduler;
    private CrashRecoveryService crashRecoveryService;
    private WandService wandService;
    private ActionMessageThrottle actionMessageThrottle;
    private SMPRegionPlayerStateService playerStateService;
    private PlayerIdentityService playerIdentityService;
    private RegionAssociationResolver regionAssociationResolver;
    private RegionCapabilityService regionCapabilityService;
    /**
     * Null on Folia, where reloadPlugin skips creating it; callers of the accessor must handle
     * that case.
     */
    private WindChargeImpactShieldService windChargeImpactShieldService;
    private BuildDeniedAdventureModeService buildDeniedAdventureModeService;
    private TemporalBlockExpiryService temporalBlockExpiryService;
    private TemporalBlockMutationCandidateService temporalBlockMutationCandidateService;
    /**
     * Created once, on the first reload, and then shared by the candidate, reset queue, scan and
     * permanent mutation services across every later reload.
     */
    private PermanentMutationFence permanentMutationFence;
    private PermanentBlockMutationService permanentBlockMutationService;
    private TemporalBlockVisualService temporalBlockVisualService;
    private TemporalSubChunkScanService temporalSubChunkScanService;
    /**
     * Null on Folia; elsewhere it is recreated on each reload after the previous registrar is
     * unregistered.
     */
    private ModernKnockbackHookRegistrar modernKnockbackHookRegistrar;
    private ListenerBootstrap listenerBootstrap;
    /**
     * Holds the alias registrar only when registerIfSafe succeeded, so onDisable never unregisters
     * an alias it did not register.
     */
    private RgAliasRegistrar rgAliasRegistrar;
    private RegionVitalFlagService regionVitalFlagService;
    private TimePacketBridge timePacketBridge;
    private ChunkTicketBridge chunkTicketBridge;
    private RegionTimeLockService regionTimeLockService;
    private RegionChunkRetentionService regionChunkRetentionService;

    /**
     * Returns null before onEnable has run and after onDisable has finished.
     */
    public static SMPRegions getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Published first so that code reached from the service constructors below can already
        // find the plugin through getInstance.
        instance = this;

        // The bundled language files are copied out before reloadPlugin because loadLanguages
        // reads only what is on disk under lang.
        saveResourceIfMissing("lang/en.yml");
        saveResourceIfMissing("lang/es.yml");
        saveResourceIfMissing("lang/de.yml");
        saveResourceIfMissing("lang/pt.yml");
        saveResourceIfMissing("lang/ru.yml");

        // These objects outlive reloads. reloadPlugin reads foliaAPI to pick Folia paths, gives
        // the executor to every file repository and passes both bridges into the time lock and
        // chunk retention services, so they must exist before the first reload.
        foliaAPI = new FoliaAPI(this);
        chunkTicketBridge = ChunkTicketBridgeFactory.create(this);
        timePacketBridge = TimePacketBridgeFactory.create(this);
        fileStorageExecutor = new FileStorageExecutor();
        selectionManager = new SelectionManager();
        // Builds every settings-dependent service; listeners and the command come after this call
        // so the services are in place when events start arriving.
        reloadPlugin();

        listenerBootstrap = new ListenerBootstrap(this);
        listenerBootstrap.registerRequired(new WandListener(this));
        listenerBootstrap.registerRequired(new RegionInfoProbeListener(this));
        listenerBootstrap.registerRequired(new BlockPlaceListener(this));
        listenerBootstrap.registerRequired(new EntityPlaceRestrictionListener(this));
        listenerBootstrap.registerRequired(new InteractionRestrictionListener(this));
        listenerBootstrap.registerRequired(new BlockBreakListener(this));
        listenerBootstrap.registerRequired(new FireAndLavaRestrictionListener(this));
        listenerBootstrap.registerRequired(new PortalRestrictionListener(this));
        listenerBootstrap.registerRequired(new TemporalBlockMutationListener(this));
        listenerBootstrap.registerRequired(new EnderPearlProjectileRestrictionListener(this));
        listenerBootstrap.registerRequired(new EnderPearlRestrictionListener(this));
        listenerBootstrap.registerRequired(new DropRestrictionListener(this));
        listenerBootstrap.registerRequired(new HungerDecayRestrictionListener(this));
        listenerBootstrap.registerRequired(new HealthDecayRestrictionListener(this));
        listenerBootstrap.registerRequired(new NaturalHealthRegenRestrictionListener(this));
        listenerBootstrap.registerRequired(new InvincibilityRestrictionListener(this));
        listenerBootstrap.registerRequired(new PlayerMoveListener(this));
        listenerBootstrap.registerRequired(new TimeLockPlayerListener(this));
        listenerBootstrap.registerRequired(new TimeLockNaturalSpawnListener(this));
        listenerBootstrap.registerRequired(new BuildDeniedAdventureModeListener(this));
        listenerBootstrap.registerRequired(new PlayerStateCleanupListener(this));
        listenerBootstrap.registerRequired(new PvpRestrictionListener(this));
        listenerBootstrap.registerRequired(new WorldLoadListener(this));
        // Optional listeners are given by class name and are not constructed here, unlike the
        // required ones above.
        listenerBootstrap.registerOptional("com.dalnenex.smpregions.listener.ElytraRestrictionListener");
        listenerBootstrap.registerOptional("com.dalnenex.smpregions.listener.ChorusFruitRestrictionListener");
        listenerBootstrap.registerOptional("com.dalnenex.smpregions.listener.TridentRestrictionListener");
        listenerBootstrap.registerOptional("com.dalnenex.smpregions.listener.WindChargeLaunchRestrictionListener");
        listenerBootstrap.registerOptional("com.dalnenex.smpregions.listener.WindChargeDamageRestrictionListener");
        // The protected-region impact listener is left out on Folia, matching reloadPlugin, which
        // creates no wind charge impact shield service there.
        if (!foliaAPI.isFolia()) {
            listenerBootstrap.registerOptional("com.dalnenex.smpregions.listener.WindChargeProtectedRegionImpactListener");
        }

        SMPRegionsCommand command = new SMPRegionsCommand(this);
        // One command object serves as both executor and tab completer for smprg.
        getCommand("smprg").setExecutor(command);
        getCommand("smprg").setTabCompleter(command);

        // This local shadows the field and is stored in it only when registerIfSafe reports
        // success.
        RgAliasRegistrar rgAliasRegistrar = new RgAliasRegistrar(this, command, command);
        if (rgAliasRegistrar.registerIfSafe()) {
            this.rgAliasRegistrar = rgAliasRegistrar;
        }

        // Runs after reloadPlugin has created crashRecoveryService. Later reloads build a new
        // service object but never call this again.
        crashRecoveryService.loadAndSchedule();
        // Snapshot recovery starts only here, after crash recovery has been scheduled, and is not
        // repeated on reload.
        loadRecoveredTemporalSubChunksAsync();

        getLogger().info("SMP Regions enabled. Runtime: "
                + (foliaAPI.isFolia() ? "Folia" : "Bukkit/Paper/Spigot"));
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because onDisable may follow an enable that stopped
        // partway, leaving later fields unassigned.
        if (rgAliasRegistrar != null) {
            rgAliasRegistrar.unregisterIfRegistered();
            rgAliasRegistrar = null;
        }
        // Timed temporal work is stopped first, so none of it is still running when the data below
        // is flushed.
        if (temporalBlockExpiryService != null) {
            temporalBlockExpiryService.stop();
        }
        if (temporalBlockMutationCandidateService != null) {
            temporalBlockMutationCandidateService.stop();
        }
        if (temporalSubChunkScanService != null) {
            temporalSubChunkScanService.stop();
        }
        if (temporalBlockVisualService != null) {
            // The visual service is detached from the manager before it stops, so lifecycle events
            // no longer reach a stopped service.
            if (temporalBlockManager != null) {
                temporalBlockManager.removeLifecycleListener(temporalBlockVisualService);
            }
            temporalBlockVisualService.stop();
        }
        // The scheduler stops before the tracked resets are completed, so no new resets are
        // scheduled while the queue is being emptied.
        if (regionResetScheduler != null) {
            regionResetScheduler.stop();
        }
        if (resetQueueService != null) {
            resetQueueService.resetAllTrackedSynchronously();
        }
        if (regionManager != null) {
            // Stopped before the final flush so no index work runs alongside or after it.
            regionManager.stopIndexProcessor();
            regionManager.flush();
        }
        if (temporalBlockManager != null) {
            temporalBlockManager.flush();
            temporalBlockManager.shutdownStorage();
        }
        // The region, temporal, identity and snapshot repositories were all built with this
        // executor, so it is closed only after both managers have flushed.
        if (fileStorageExecutor != null) {
            fileStorageExecutor.close();
        }
        if (buildDeniedAdventureModeService != null) {
            buildDeniedAdventureModeService.stop();
        }
        if (regionVitalFlagService != null) {
            regionVitalFlagService.stop();
            regionVitalFlagService = null;
        }
        if (regionTimeLockService != null) {
            regionTimeLockService.stop();
            regionTimeLockService = null;
        }
        if (timePacketBridge != null) {
            timePacketBridge.close();
            timePacketBridge = null;
        }
        if (regionChunkRetentionService != null) {
            regionChunkRetentionService.stop();
            regionChunkRetentionService = null;
        }
        // Cancels whatever tasks remain in the scheduler wrapper after the individual services
        // have stopped their own.
        if (foliaAPI != null) {
            foliaAPI.cancelAllTasks();
        }
        if (modernKnockbackHookRegistrar != null) {
            modernKnockbackHookRegistrar.unregisterIfNeeded();
            modernKnockbackHookRegistrar = null;
        }
        if (textBridge != null) {
            textBridge.close();
        }
        if (playerStateService != null) {
            playerStateService.clearAll();
        }
        if (windChargeImpactShieldService != null) {
            windChargeImpactShieldService.clearAll();
        }
        if (permanentMutationFence != null) {
            permanentMutationFence.clear();
        }
        // Cleared last, after every service has been stopped.
        instance = null;
    }

    /**
     * Synchronized so two reloads cannot interleave their stop-and-rebuild steps on the shared
     * fields. The first call comes from onEnable with most fields still null, which is why each
     * stop below is guarded.
     */
    public synchronized void reloadPlugin() {
        // Services bound to the previous region manager are stopped before the settings and the
        // manager are replaced.
        if (regionTimeLockService != null) {
            regionTimeLockService.stop();
            regionTimeLockService = null;
        }
        if (regionVitalFlagService != null) {
            regionVitalFlagService.stop();
            regionVitalFlagService = null;
        }
        if (regionManager != null) {
            regionManager.stopIndexProcessor();
        }
        // Settings are reread first, and every settings value used below comes from this new
        // object.
        settings = SettingsLoader.load(this);
        // A new player state service is made on each reload, so per-player state from before the
        // reload is dropped.
        playerStateService = new SMPRegionPlayerStateService(3000L);
        if (foliaAPI.isFolia()) {
            windChargeImpactShieldService = null;
        } else {
            windChargeImpactShieldService = new WindChargeImpactShieldService(1500L);
        }
        // The previous hook is unregistered before a new registrar is created, so a reload never
        // leaves two hooks registered.
        if (modernKnockbackHookRegistrar != null) {
            modernKnockbackHookRegistrar.unregisterIfNeeded();
        }
        if (foliaAPI.isFolia()) {
            modernKnockbackHookRegistrar = null;
        } else {
            modernKnockbackHookRegistrar = new ModernKnockbackHookRegistrar(this);
            modernKnockbackHookRegistrar.registerIfAvailable();
        }

        // New language data is read before the old text bridge is closed and replaced.
        Map<String, Map<String, Object>> languages = loadLanguages();
        if (textBridge != null) {
            textBridge.close();
        }
        textBridge = new TextBridge(this, settings.defaultLanguage(), languages);
        actionMessageThrottle = new ActionMessageThrottle(settings.actionMessageCooldownMillis());
        // The old build-denied service is stopped now, and a new one is started near the end once
        // the new region services exist.
        if (buildDeniedAdventureModeService != null) {
            buildDeniedAdventureModeService.stop();
            buildDeniedAdventureModeService = null;
        }
        wandService = new WandService(settings, textBridge);

        // A fresh registry with the built-in flags is made before the region manager, which
        // receives it.
        regionFlagRegistry = new RegionFlagRegistry();
        BuiltinRegionFlags.registerAll(regionFlagRegistry);

        PlayerIdentityCacheRepository playerIdentityCacheRepository =
                new PlayerIdentityCacheRepository(this, fileStorageExecutor);
        playerIdentityService = new PlayerIdentityService(playerIdentityCacheRepository);
        // Queued writes rewrite these files in place, so they finish before the files are read.
        fileStorageExecutor.flush();
        playerIdentityService.load();

        // The region manager is rebuilt from disk on every reload, and its index processor starts
        // only after loadAll.
        RegionFileRepository regionFileRepository = new RegionFileRepository(this, fileStorageExecutor);
        regionManager = new RegionManager(regionFileRepository, playerStateService, regionFlagRegistry,
                settings.domainAccessSettings());
        regionManager.loadAll();
        regionManager.startIndexProcessor(foliaAPI);
        regionAssociationResolver = new RegionAssociationResolver();
        regionCapabilityService = new RegionCapabilityService(this, regionAssociationResolver, regionManager,
                settings.domainAccessSettings());
        // The API object is rebuilt around the new manager and flag registry.
        api = new SMPRegionsApi(regionManager, regionFlagRegistry);
        // Players who are already online are recorded here, since their joins happened before this
        // service existed.
        for (Player player : getServer().getOnlinePlayers()) {
            playerIdentityService.trackSeen(player);
        }

        TemporalBlockFileRepository temporalRepository = new TemporalBlockFileRepository(this, fileStorageExecutor);
        // The first reload, called from onEnable, creates the manager. Later reloads only give it
        // the repository built above, so the records it holds in memory are kept.
        if (temporalBlockManager == null) {
            temporalBlockManager = new TemporalBlockManager(temporalRepository);
        } else {
            temporalBlockManager.replaceRepository(temporalRepository);
        }
        // The old candidate service is stopped before its replacement is built against the current
        // manager and fence.
        if (temporalBlockMutationCandidateService != null) {
            temporalBlockMutationCandidateService.stop();
        }
        if (permanentMutationFence == null) {
            permanentMutationFence = new PermanentMutationFence();
        }
        temporalBlockMutationCandidateService = new TemporalBlockMutationCandidateService(
                this,
                foliaAPI,
                regionManager,
                temporalBlockManager,
                permanentMutationFence
        );
        // Queued writes are flushed on the configured tick interval, with at most the configured
        // number of operations per flush. Immediate flushing is switched on or off separately
        // below.
        temporalRepository.startQueuedFlush(
                foliaAPI,
                settings.temporalStorageFlushIntervalTicks(),
                settings.temporalStorageMaxOperationsPerFlush()
        );
        temporalRepository.setImmediateFlushEnabled(settings.temporalBlockImmediatePersistence());
        regionInfoPresenter = new RegionInfoPresenter(this, temporalBlockManager);
        // Kept across reloads like the temporal manager; only its per-tick block limit follows the
        // new settings.
        if (resetQueueService == null) {
            resetQueueService = new ResetQueueService(this, foliaAPI, temporalBlockManager,
                    settings.maxResetBlocksPerTick(), permanentMutationFence);
        } else {
            resetQueueService.setMaxBlocksPerTick(settings.maxResetBlocksPerTick());
        }
        // The scheduler and scan service are both stopped here. New ones are built below, the scan
        // service first, because the scheduler needs it.
        if (regionResetScheduler != null) {
            regionResetScheduler.stop();
        }
        if (temporalSubChunkScanService != null) {
            temporalSubChunkScanService.stop();
        }
        TemporalSubChunkSnapshotFileRepository subChunkSnapshotRepository =
                new TemporalSubChunkSnapshotFileRepository(this, fileStorageExecutor);
        temporalSubChunkScanService = new TemporalSubChunkScanService(
                foliaAPI,
                regionManager,
                resetQueueService,
                temporalBlockManager,
                subChunkSnapshotRepository,
                settings.temporalSubChunkScanMaxSubChunksPerSecond(),
                settings.temporalSubChunkScanMaxCapturedSubChunks(),
                permanentMutationFence
        );
        // Placed records are repaired with a deadline from the new settings before the scan,
        // expiry and visual services start. With individual timers on and a lifetime of 600
        // seconds, the deadline is the current time plus 600000 ms; with timers off it is 0.
        int repairedPlacedExpiries = temporalBlockManager.ensurePlacedBlocksHaveExpiry(temporalExpiryDeadlineMillis());
        if (repairedPlacedExpiries > 0) {
            getLogger().info("Repaired " + repairedPlacedExpiries + " temporal placed block expiry records.");
        }
        // The scan service always exists after a reload, but it runs only when scanning is
        // enabled.
        if (settings.temporalSubChunkScanEnabled()) {
            temporalSubChunkScanService.start();
        }
        regionResetScheduler = new RegionResetScheduler(foliaAPI, regionManager, temporalBlockManager, resetQueueService,
                temporalSubChunkScanService, textBridge);
        regionResetScheduler.start(settings.resetCheckIntervalSeconds());
        // Built after the candidate, reset queue and scan services, since it receives all three.
        permanentBlockMutationService = new PermanentBlockMutationService(
                foliaAPI,
                permanentMutationFence,
                temporalBlockMutationCandidateService,
                resetQueueService,
                temporalBlockManager,
                temporalSubChunkScanService
        );
        if (temporalBlockExpiryService != null) {
            temporalBlockExpiryService.stop();
        }
        // Always created so the accessor is not null after a reload, but it is started only when
        // individual timers are enabled.
        temporalBlockExpiryService = new TemporalBlockExpiryService(foliaAPI, temporalBlockManager, resetQueueService);
        if (settings.temporalBlockIndividualTimersEnabled()) {
            temporalBlockExpiryService.start(settings.temporalBlockTimerScanIntervalTicks());
        }
        // The old visual service is detached and stopped before a replacement is made. The new one
        // is attached and started only when holograms are enabled.
        if (temporalBlockVisualService != null) {
            temporalBlockManager.removeLifecycleListener(temporalBlockVisualService);
            temporalBlockVisualService.stop();
        }
        temporalBlockVisualService = new TemporalBlockVisualService(this, foliaAPI, temporalBlockManager);
        if (settings.temporalHologramsEnabled()) {
            temporalBlockManager.addLifecycleListener(temporalBlockVisualService);
            temporalBlockVisualService.start(settings.temporalHologramUpdateIntervalTicks());
        }
        // A new crash recovery service is built on each reload, but only onEnable calls
        // loadAndSchedule on it.
        crashRecoveryService = new CrashRecoveryService(this, temporalBlockManager, resetQueueService, textBridge);
        playerStateService.clearResolvedFlagCaches();
        // Started and refreshed for online players only after the region and capability services
        // above are in place.
        buildDeniedAdventureModeService = new BuildDeniedAdventureModeService(this);
        buildDeniedAdventureModeService.start();
        buildDeniedAdventureModeService.refreshOnlinePlayers("reload", true);
        // Both services start against the new region manager, replacing the ones stopped at the
        // top of this method.
        regionVitalFlagService = new RegionVitalFlagService(this, foliaAPI, regionManager, playerStateService);
        regionVitalFlagService.start();
        regionTimeLockService = new RegionTimeLockService(this, foliaAPI, regionManager, timePacketBridge);
        regionTimeLockService.start();
        // Created and started once; later reloads point it at the new manager without restarting
        // it.
        if (regionChunkRetentionService == null) {
            regionChunkRetentionService = new RegionChunkRetentionService(
                    this,
                    foliaAPI,
                    regionManager,
                    chunkTicketBridge,
                    new ChunkRetentionPolicy()
            );
            regionChunkRetentionService.start();
        } else {
            regionChunkRetentionService.replaceRegionManager(regionManager);
        }
        getLogger().info("Loaded " + regionManager.all().size() + " region(s).");
    }

    /**
     * Checks first because Bukkit's saveResource, with replace set to false, logs a warning when
     * the target already exists. An existing file is left untouched, so user edits persist.
     */
    private void saveResourceIfMissing(String resourcePath) {
        File target = new File(getDataFolder(), resourcePath);
        if (!target.exists()) {
            saveResource(resourcePath, false);
        }
    }

    /**
     * Does nothing when scanning is disabled or the scan service or settings have not been built.
     */
    private void loadRecoveredTemporalSubChunksAsync() {
        if (temporalSubChunkScanService == null || settings == null
                || !settings.temporalSubChunkScanEnabled()) {
            return;
        }
        temporalSubChunkScanService.loadRecoveredSnapshotsAsync(new TemporalSubChunkScanService.RecoveryLoadCallback() {
            @Override
            public void onComplete(int loadedSnapshots, int queuedPendingScans) {
                // Only nonzero counts are logged, so an empty recovery stays silent.
                if (loadedSnapshots > 0) {
                    getLogger().info("Loaded " + loadedSnapshots + " temporal subchunk snapshot(s).");
                }
                if (queuedPendingScans > 0) {
                    getLogger().info("Queued " + queuedPendingScans + " pending temporal subchunk recovery scan(s).");
                }
            }
        });
    }

    /**
     * Maps each language key to the values of its YAML file, for example lang/de.yml gives the key
     * de.
     */
    private Map<String, Map<String, Object>> loadLanguages() {
        Map<String, Map<String, Object>> languages = new HashMap<>();
        File directory = new File(getDataFolder(), "lang");
        // The result of mkdirs is not checked. If the directory still cannot be listed, listFiles
        // returns null and the method returns an empty map.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return languages;
        }
        for (File file : files) {
            // The suffix test is case-sensitive, so a file ending in .YML is skipped, and so are
            // directories and non-YAML files.
            if (file == null || !file.isFile() || !file.getName().endsWith(".yml")) {
                continue;
            }
            // Drops the four characters of .yml and lowercases the rest. Pt.yml and pt.yml
            // therefore both give pt, and whichever is listed later replaces the other.
            String key = file.getName().substring(0, file.getName().length() - 4)
                    .toLowerCase();
            YamlConfiguration yaml = loadLanguageConfiguration(file);
            languages.put(key, YamlMaps.toMap(yaml));
        }
        return languages;
    }

    /**
     * Only the smpregions.bypass permission counts here; operator status alone does not.
     */
    public boolean hasExplicitBypassPermission(Player player) {
        return player != null && player.hasPermission("smpregions.bypass");
    }

    /**
     * Mobility checks use the permission-only rule, unlike build checks.
     */
    public boolean hasMobilityBypass(Player player) {
        return hasExplicitBypassPermission(player);
    }

    /**
     * Build bypass also accepts operators without the permission, and a null player never
     * bypasses.
     */
    public boolean hasBuildBypass(Player player) {
        return player != null && (player.isOp() || player.hasPermission("smpregions.bypass"));
    }

    /**
     * Same rule as hasBuildBypass, so operators pass.
     */
    public boolean hasBypass(Player player) {
        return hasBuildBypass(player);
    }

    public PluginSettings settings() {
        return settings;
    }

    public FoliaAPI foliaAPI() {
        return foliaAPI;
    }

    public TextBridge textBridge() {
        return textBridge;
    }

    public RegionManager regionManager() {
        return regionManager;
    }

    public RegionFlagRegistry regionFlagRegistry() {
        return regionFlagRegistry;
    }

    public SMPRegionsApi api() {
        return api;
    }

    public RegionInfoPresenter regionInfoPresenter() {
        return regionInfoPresenter;
    }

    public SelectionManager selectionManager() {
        return selectionManager;
    }

    public TemporalBlockManager temporalBlockManager() {
        return temporalBlockManager;
    }

    public ResetQueueService resetQueueService() {
        return resetQueueService;
    }

    public RegionResetScheduler regionResetScheduler() {
        return regionResetScheduler;
    }

    public CrashRecoveryService crashRecoveryService() {
        return crashRecoveryService;
    }

    public WandService wandService() {
        return wandService;
    }

    public ActionMessageThrottle actionMessageThrottle() {
        return actionMessageThrottle;
    }

    /**
     * Gives the deadline for a newly placed temporal block as now plus the lifetime seconds times
     * 1000, so 300 seconds gives now plus 300000 ms. It returns 0 when settings are not loaded or
     * individual timers are off, and the 1000L literal keeps the product in long arithmetic.
     */
    public long temporalExpiryDeadlineMillis() {
        return settings != null && settings.temporalBlockIndividualTimersEnabled()
                ? System.currentTimeMillis() + settings.temporalBlockLifetimeSeconds() * 1000L
                : 0L;
    }

    public TemporalBlockExpiryService temporalBlockExpiryService() {
        return temporalBlockExpiryService;
    }

    public TemporalBlockMutationCandidateService temporalBlockMutationCandidateService() {
        return temporalBlockMutationCandidateService;
    }

    public TemporalBlockVisualService temporalBlockVisualService() {
        return temporalBlockVisualService;
    }

    public TemporalSubChunkScanService temporalSubChunkScanService() {
        return temporalSubChunkScanService;
    }

    /**
     * Package-private, unlike the other accessors.
     */
    PermanentMutationFence permanentMutationFence() {
        return permanentMutationFence;
    }

    public PermanentBlockMutationService permanentBlockMutationService() {
        return permanentBlockMutationService;
    }

    public SMPRegionPlayerStateService playerStateService() {
        return playerStateService;
    }

    public PlayerIdentityService playerIdentityService() {
        return playerIdentityService;
    }

    public RegionAssociationResolver regionAssociationResolver() {
        return regionAssociationResolver;
    }

    public RegionCapabilityService regionCapabilityService() {
        return regionCapabilityService;
    }

    public WindChargeImpactShieldService windChargeImpactShieldService() {
        return windChargeImpactShieldService;
    }

    public BuildDeniedAdventureModeService buildDeniedAdventureModeService() {
        return buildDeniedAdventureModeService;
    }

    public RegionTimeLockService regionTimeLockService() {
        return regionTimeLockService;
    }

    public RegionChunkRetentionService regionChunkRetentionService() {
        return regionChunkRetentionService;
    }

    public ModernKnockbackHookRegistrar modernKnockbackHookRegistrar() {
        return modernKnockbackHookRegistrar;
    }

    public FileStorageExecutor fileStorageExecutor() {
        return fileStorageExecutor;
    }

    /**
     * Static and package-private, so it needs no plugin instance. Lookups that miss in the runtime
     * file fall back to the bundled defaults, and copyDefaults makes those default values appear
     * when the configuration's values are read or saved.
     */
    static void applyLanguageDefaults(YamlConfiguration runtimeConfiguration, YamlConfiguration bundledDefaults) {
        runtimeConfiguration.setDefaults(bundledDefaults);
        runtimeConfiguration.options().copyDefaults(true);
    }

    /**
     * Reads the file on disk and layers the bundled copy of the same name beneath it. A language
     * with no bundled copy, such as a file the server owner added, is returned with its disk
     * values alone.
     */
    private YamlConfiguration loadLanguageConfiguration(File file) {
        // Bukkit's loadConfiguration logs and returns an empty configuration when the file cannot
        // be read or parsed, so bad YAML does not throw here.
        YamlConfiguration runtimeConfiguration = YamlConfiguration.loadConfiguration(file);
        String resourcePath = "lang/" + file.getName();
        try (InputStream resourceStream = getResource(resourcePath)) {
            if (resourceStream == null) {
                return runtimeConfiguration;
            }
            // Decoded as UTF-8 so non-Latin text in bundled files, such as the Russian one, is
            // read correctly.
            try (InputStreamReader reader = new InputStreamReader(resourceStream, StandardCharsets.UTF_8)) {
                YamlConfiguration bundledDefaults = YamlConfiguration.loadConfiguration(reader);
                applyLanguageDefaults(runtimeConfiguration, bundledDefaults);
            }
        } catch (IOException exception) {
            // An I/O failure while reading or closing the bundled stream is only logged. The disk
            // configuration is still returned, without defaults if they had not been applied yet.
            getLogger().log(
                    Level.WARNING,
                    "Failed to load bundled language defaults for " + resourcePath + ".",
                    exception
            );
        }
        return runtimeConfiguration;
    }
}
