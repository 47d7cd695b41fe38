/*
 * Keeps every region definition in one concurrent map keyed by RegionDefinition.key(), and each
 * mutation runs the same sequence: store the new immutable definition, queue an index rebuild from
 * a snapshot of all values, save asynchronously, clear the players' resolved-flag caches and bump
 * the revision counter. Location lookups read the RegionIndex, so they show a change only after a
 * queued rebuild has been flushed by the task that startIndexProcessor schedules. Flag resolution
 * and owner and member checks go to the inheritance resolver along with the live map, and build,
 * break and place checks go to RegionBuildAccessResolver, which is handed this manager. Mutators
 * are synchronized, while readers use the concurrent map without locking.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.config.DomainAccessSettings;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.ParsedMaterialSet;
import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.model.RegionBounds;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionDomains;
import com.dalnenex.smpregions.model.RegionFlagDefinition;
import com.dalnenex.smpregions.model.RegionFlagType;
import com.dalnenex.smpregions.model.RegionFlags;
import com.dalnenex.smpregions.storage.RegionFileRepository;
import com.dalnenex.smpregions.util.FoliaAPI;
import com.dalnenex.smpregions.util.MaterialSetParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;

public final class RegionManager {
    private static final Logger LOGGER = Logger.getLogger(RegionManager.class.getName());
    private final RegionFileRepository repository;
    private final SMPRegionPlayerStateService playerStateService;
    private final RegionFlagRegistry flagRegistry;
    private final RegionInheritanceResolver inheritanceResolver;
    private final RegionAssociationResolver associationResolver;
    private final RegionBuildAccessResolver buildAccessResolver;
    /**
     * Spatial index behind applicable and top; loadAll rebuilds it at once, while other changes
     * only queue a rebuild.
     */
    private final RegionIndex regionIndex = new RegionIndex();
    /**
     * Handle of the repeating flush task; null while no task is running, and guarded by the
     * synchronized start and stop methods.
     */
    private TaskHandle regionIndexProcessor;
    /**
     * Source of truth for all regions; find builds the same key through
     * RegionDefinition.key(world, name), so both key forms must agree.
     */
    private final Map<String, RegionDefinition> regions = new ConcurrentHashMap<String, RegionDefinition>();
    /**
     * Raised by load, create, getOrCreateGlobal, delete and storeAndReindex but not by
     * touchNextReset, so callers can compare revision() values to see that regions, flags or
     * domains changed.
     */
    private final AtomicLong revision = new AtomicLong();

    public RegionManager(RegionFileRepository repository, SMPRegionPlayerStateService playerStateService, RegionFlagRegistry flagRegistry, DomainAccessSettings domainAccessSettings) {
        this.repository = repository;
        this.playerStateService = playerStateService;
        this.flagRegistry = flagRegistry;
        this.inheritanceResolver = new RegionInheritanceResolver();
        this.associationResolver = new RegionAssociationResolver();
        this.buildAccessResolver = new RegionBuildAccessResolver(domainAccessSettings);
    }

    /**
     * Replaces the whole map with what the repository holds and returns how many definitions were
     * accepted. Readers on other threads may see an empty or partial map while this runs.
     */
    public synchronized int loadAll() {
        regions.clear();
        List<RegionDefinition> loaded = repository.loadAll();
        // All loaded definitions are collected first, so a parent listed after its child can still
        // be found during validation.
        Map<String, RegionDefinition> loadedByKey = new ConcurrentHashMap<String, RegionDefinition>();
        for (RegionDefinition definition : loaded) {
            // With duplicate keys the later definition overwrites the earlier one, here and again
            // in regions.
            loadedByKey.put(definition.key(), definition);
        }
        for (RegionDefinition definition : loaded) {
            try {
                inheritanceResolver.validateParentAssignment(definition, definition.parentName(), loadedByKey);
                regions.put(definition.key(), definition);
            } catch (IllegalStateException exception) {
                LOGGER.warning("Skipping invalid region " + definition.key() + ": " + exception.getMessage());
            }
        }
        // A direct rebuild rather than a queued one, so the index matches the map as soon as
        // loadAll returns.
        regionIndex.rebuild(new ArrayList<RegionDefinition>(regions.values()));
        playerStateService.clearResolvedFlagCaches();
        incrementRevision();
        return regions.size();
    }

    /**
     * New regions start with a next reset time of 0, no parent and empty domains.
     */
    public synchronized RegionDefinition create(String name, RegionBounds bounds, boolean enabled, int priority,
            int resetEveryMinutes, RegionFlags flags) {
        RegionDefinition definition = new RegionDefinition(name, enabled, priority, resetEveryMinutes, 0L, bounds,
                flags, null, RegionDomains.empty());
        String key = definition.key();
        // The duplicate check comes before any side effect, so a rejected name leaves map, index,
        // storage and caches untouched.
        if (regions.containsKey(key)) {
            throw new IllegalStateException("Region already exists");
        }
        regions.put(definition.key(), definition);
        queueIndexRebuild();
        repository.saveAsync(definition);
        playerStateService.clearResolvedFlagCaches();
        incrementRevision();
        return definition;
    }

    /**
     * Returns the world's "__global__" region and creates it if it is missing; because the method
     * is synchronized, two concurrent callers cannot both create it.
     */
    public synchronized RegionDefinition getOrCreateGlobal(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            throw new IllegalArgumentException("worldName");
        }
        RegionDefinition existing = find(worldName, "__global__");
        if (existing != null) {
            return existing;
        }
        // Uses GLOBAL_PRIORITY, a reset interval of 5 minutes and global bounds for the given
        // world.
        RegionDefinition created = new RegionDefinition("__global__", true, RegionDefinition.GLOBAL_PRIORITY,
                5, 0L, RegionBounds.global(worldName), RegionFlags.empty(),
                null, RegionDomains.empty());
        regions.put(created.key(), created);
        queueIndexRebuild();
        repository.saveAsync(created);
        playerStateService.clearResolvedFlagCaches();
        incrementRevision();
        return created;
    }

    public synchronized RegionDefinition updateBounds(RegionDefinition current, RegionBounds bounds) {
        // Throws before anything is stored, so a global region keeps its world-wide bounds.
        if (current.isGlobal()) {
            throw new IllegalStateException("Global region bounds cannot be changed");
        }
        // The definition is immutable: the caller's current object stays unchanged, and only the
        // returned copy is stored.
        RegionDefinition updated = current.withBounds(bounds);
        return storeAndReindex(updated);
    }

    public synchronized RegionDefinition updateFlags(RegionDefinition current, RegionFlags flags) {
        RegionDefinition updated = current.withFlags(flags);
        return storeAndReindex(updated);
    }

    public synchronized RegionDefinition updatePriority(RegionDefinition current, int nextPriority) {
        if (current.isGlobal()) {
            throw new IllegalStateException("Global region priority cannot be changed");
        }
        RegionDefinition updated = current.withPriority(nextPriority);
        return storeAndReindex(updated);
    }

    /**
     * Unlike storeAndReindex, it leaves out the index rebuild, the cache clear and the revision
     * bump, so rolling the reset window does not change revision().
     */
    public synchronized RegionDefinition touchNextReset(RegionDefinition current) {
        RegionDefinition updated = current.rollResetWindowFromNow();
        regions.put(updated.key(), updated);
        repository.saveAsync(updated);
        return updated;
    }

    public synchronized void delete(RegionDefinition definition) {
        // Index rebuild, deleteAsync and the cache clear run even when the key was not present.
        regions.remove(definition.key());
        queueIndexRebuild();
        repository.deleteAsync(definition);
        playerStateService.clearResolvedFlagCaches();
        incrementRevision();
    }

    /**
     * Null arguments return null rather than throwing.
     */
    public RegionDefinition find(String world, String name) {
        if (world == null || name == null) {
            return null;
        }
        return regions.get(RegionDefinition.key(world, name));
    }

    /**
     * Linear, case-insensitive scan over every world, so one name can match regions in several
     * worlds.
     */
    public List<RegionDefinition> findByName(String name) {
        if (name == null) {
            return Collections.emptyList();
        }
        List<RegionDefinition> matches = new ArrayList<>();
        for (RegionDefinition definition : regions.values()) {
            if (name.equalsIgnoreCase(definition.name())) {
                matches.add(definition);
            }
        }
        return Collections.unmodifiableList(matches);
    }

    /**
     * Answers from the index, so results show the last flushed rebuild rather than a map change
     * that is still queued.
     */
    public List<RegionDefinition> applicable(Location location) {
        return regionIndex.find(location);
    }


    public List<RegionDefinition> applicable(String worldName, int x, int y, int z) {
        return regionIndex.find(worldName, x, y, z);
    }

    public RegionDefinition top(String worldName, int x, int y, int z) {
        return regionIndex.top(worldName, x, y, z);
    }

    /**
     * Null location, world or key returns null; otherwise the index supplies the regions that
     * apply and the resolver also receives the live map.
     */
    public String resolveRawFlag(Location location, String flagKey) {
        if (location == null || location.getWorld() == null || flagKey == null) {
            return null;
        }
        List<RegionDefinition> applicable = regionIndex.find(location);
        return inheritanceResolver.resolveRawFlag(applicable, regions, flagRegistry, flagKey);
    }

    public String resolveRawFlag(List<RegionDefinition> applicableRegions, String flagKey) {
        // An empty list returns null without calling the resolver.
        if (applicableRegions == null || applicableRegions.isEmpty() || flagKey == null) {
            return null;
        }
        return inheritanceResolver.resolveRawFlag(applicableRegions, regions, flagRegistry, flagKey);
    }

    public FlagState resolveState(Location location, String flagKey) {
        if (location == null || location.getWorld() == null || flagKey == null) {
            return null;
        }
        List<RegionDefinition> applicable = regionIndex.find(location);
        return inheritanceResolver.resolveState(applicable, regions, flagRegistry, flagKey);
    }

    public FlagState resolveState(List<RegionDefinition> applicableRegions, String flagKey) {
        if (applicableRegions == null || applicableRegions.isEmpty() || flagKey == null) {
            return null;
        }
        return inheritanceResolver.resolveState(applicableRegions, regions, flagRegistry, flagKey);
    }

    /**
     * Each build-access call passes this manager, so the resolver can call back into its lookups
     * and flag resolution.
     */
    public FlagState resolveBreakState(Location location, UUID playerId) {
        return buildAccessResolver.resolveBreakState(location, playerId, this);
    }

    public FlagState resolvePlaceState(Location location, UUID playerId) {
        return buildAccessResolver.resolvePlaceState(location, playerId, this);
    }

    public boolean canBuild(Location location, UUID playerId) {
        return buildAccessResolver.canBuild(location, playerId, this);
    }

    public boolean canBuild(List<RegionDefinition> applicable, UUID playerId) {
        return buildAccessResolver.canBuild(applicable, playerId, this);
    }

    public RegionBuildAccessResolver.BuildAccessDecision resolveBuildAccess(Location location, UUID playerId) {
        return buildAccessResolver.resolveBuildAccess(location, playerId, this);
    }

    public RegionBuildAccessResolver.StandingBuildAccessDecision resolveStandingBuildAccess(Location location, UUID playerId) {
        return buildAccessResolver.resolveStandingBuildAccess(location, playerId, this);
    }

    public boolean canBuildAtStandingLocation(Location location, UUID playerId) {
        return buildAccessResolver.canBuildAtStandingLocation(location, playerId, this);
    }

    public RegionBuildAccessResolver.MutationAccessDecision resolveBreakAccess(Location location, UUID playerId) {
        return buildAccessResolver.resolveBreakAccess(location, playerId, this);
    }

    public RegionBuildAccessResolver.MutationAccessDecision resolvePlaceAccess(Location location, UUID playerId) {
        return buildAccessResolver.resolvePlaceAccess(location, playerId, this);
    }

    public RegionBuildAccessResolver.MutationAccessDecision resolvePlaceAccess(Location location, UUID playerId,
            Material material) {
        return buildAccessResolver.resolvePlaceAccess(location, playerId, material, this);
    }

    public RegionBuildAccessResolver.MutationAccessDecision resolveEntityPlaceAccess(Location location, UUID playerId) {
        return buildAccessResolver.resolveEntityPlaceAccess(location, playerId, this);
    }

    public boolean canBreak(Location location, UUID playerId) {
        return buildAccessResolver.canBreak(location, playerId, this);
    }

    public boolean canPlace(Location location, UUID playerId) {
        return buildAccessResolver.canPlace(location, playerId, this);
    }

    public boolean canPlace(Location location, UUID playerId, Material material) {
        return buildAccessResolver.canPlace(location, playerId, material, this);
    }

    public boolean canPlaceEntity(Location location, UUID playerId) {
        return buildAccessResolver.canPlaceEntity(location, playerId, this);
    }

    /**
     * The value is trimmed before parsing, so " 12 " gives 12, while "12a" or a missing value
     * gives the fallback.
     */
    public Integer resolveInteger(Location location, String flagKey, Integer fallback) {
        String rawValue = resolveRawFlag(location, flagKey);
        if (rawValue == null) {
            return fallback;
        }
        try {
            return Integer.valueOf(rawValue.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * RegionFlags stores true, yes, false and no as allow or deny, so the stored value is read as
     * a state. Anything else yields the fallback.
     */
    public Boolean resolveBoolean(Location location, String flagKey, Boolean fallback) {
        String rawValue = resolveRawFlag(location, flagKey);
        if (rawValue == null) {
            return fallback;
        }
        FlagState state = FlagState.fromInput(rawValue);
        if (state != null) {
            return state == FlagState.ALLOW;
        }
        return fallback;
    }

    public double resolveDouble(Location location, String flagKey, double fallback) {
        String rawValue = resolveRawFlag(location, flagKey);
        if (rawValue == null) {
            return fallback;
        }
        // Uses the same finiteDouble parser as validateFlagValue; an empty result falls back.
        OptionalDouble parsed = RegionFlagValueParser.finiteDouble(rawValue);
        return parsed.isPresent() ? parsed.getAsDouble() : fallback;
    }

    /**
     * A single invalid token discards the whole set, so a value that mixes valid and invalid
     * materials yields an empty set rather than the valid part.
     */
    public Set<Material> resolveMaterialSet(Location location, String flagKey) {
        String rawValue = resolveRawFlag(location, flagKey);
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return Collections.emptySet();
        }
        ParsedMaterialSet parsed = MaterialSetParser.parse(rawValue);
        if (parsed.hasInvalidTokens()) {
            return Collections.emptySet();
        }
        return parsed.materials();
    }

    public boolean hasDomainBypass(Location location, UUID playerId, String flagKey) {
        return buildAccessResolver.hasDomainBypass(location, playerId, this, flagKey);
    }

    /**
     * The key must be registered and the value must pass validation before anything is stored;
     * either failure throws IllegalArgumentException and leaves the region unchanged.
     */
    public synchronized RegionDefinition updateFlag(RegionDefinition current, String flagKey, String rawValue) {
        RegionFlagDefinition definition = requireFlagDefinition(flagKey);
        validateFlagValue(definition, rawValue);
        return storeAndReindex(current.withFlags(current.flags().withRaw(flagKey, rawValue)));
    }

    /**
     * The parent is checked against the live map using the updated copy; if validation throws,
     * nothing is stored.
     */
    public synchronized RegionDefinition updateParent(RegionDefinition current, String nextParentName) {
        RegionDefinition updated = current.withParentName(nextParentName);
        inheritanceResolver.validateParentAssignment(updated, updated.parentName(), regions);
        return storeAndReindex(updated);
    }

    public synchronized RegionDefinition addOwner(RegionDefinition current, RegionActorRef actorRef) {
        return storeAndReindex(current.withDomains(current.domains().withOwner(actorRef)));
    }

    public synchronized RegionDefinition removeOwner(RegionDefinition current, UUID playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId");
        }
        return storeAndReindex(current.withDomains(current.domains().withoutOwner(playerId)));
    }

    public synchronized RegionDefinition removeOwner(RegionDefinition current, String playerName) {
        if (playerName == null || playerName.trim().isEmpty()) {
            throw new IllegalArgumentException("playerName");
        }
        return storeAndReindex(current.withDomains(current.domains().withoutOwnerName(playerName)));
    }

    /**
     * Wraps the UUID in a RegionActorRef with a null name and delegates to the RegionActorRef
     * overload.
     */
    public synchronized RegionDefinition addOwner(RegionDefinition current, UUID playerId) {
        return addOwner(current, new RegionActorRef(playerId, null));
    }

    public synchronized RegionDefinition addMember(RegionDefinition current, RegionActorRef actorRef) {
        return storeAndReindex(current.withDomains(current.domains().withMember(actorRef)));
    }

    public synchronized RegionDefinition removeMember(RegionDefinition current, UUID playerId) {
        return storeAndReindex(current.withDomains(current.domains().withoutMember(playerId)));
    }

    public synchronized RegionDefinition removeMember(RegionDefinition current, String playerName) {
        if (playerName == null || playerName.trim().isEmpty()) {
            throw new IllegalArgumentException("playerName");
        }
        return storeAndReindex(current.withDomains(current.domains().withoutMemberName(playerName)));
    }

    /**
     * Wraps the UUID in a RegionActorRef with a null name and delegates to the RegionActorRef
     * overload.
     */
    public synchronized RegionDefinition addMember(RegionDefinition current, UUID playerId) {
        return addMember(current, new RegionActorRef(playerId, null));
    }

    /**
     * Owner and member checks receive the live map, so the resolver sees the current state of
     * every region.
     */
    public boolean isOwner(RegionDefinition region, UUID playerId) {
        return inheritanceResolver.isOwner(region, regions, playerId);
    }

    public boolean isOwner(RegionDefinition region, String playerName) {
        return inheritanceResolver.isOwner(region, regions, playerName);
    }

    public boolean isMember(RegionDefinition region, UUID playerId) {
        return inheritanceResolver.isMember(region, regions, playerId);
    }

    public boolean isMember(RegionDefinition region, String playerName) {
        return inheritanceResolver.isMember(region, regions, playerName);
    }

    /**
     * Association lookups also receive the live map.
     */
    public RegionAssociationResolver.Association association(RegionDefinition region, UUID playerId) {
        return associationResolver.resolve(region, regions, playerId);
    }

    public RegionAssociationResolver.Association association(RegionDefinition region, String playerName) {
        return associationResolver.resolve(region, regions, playerName);
    }

    /**
     * A copy taken at call time; later changes do not show in the returned list.
     */
    public List<RegionDefinition> all() {
        return Collections.unmodifiableList(new ArrayList<RegionDefinition>(regions.values()));
    }

    public long revision() {
        return revision.get();
    }

    /**
     * Null or blank keys return null; other keys must match definition.key() exactly.
     */
    public RegionDefinition regionByKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        return regions.get(key);
    }

    /**
     * Returns the live mutable map, so writes through it skip the index rebuild, persistence,
     * cache clear and revision bump.
     */
    Map<String, RegionDefinition> internalRegionsByKey() {
        return regions;
    }

    public RegionIndex regionIndex() {
        return regionIndex;
    }

    /** Starts a repeating asynchronous task that flushes pending region index updates every tick. */
    public synchronized void startIndexProcessor(FoliaAPI foliaAPI) {
        if (foliaAPI == null) {
            throw new IllegalArgumentException("foliaAPI");
        }
        // Cancels any earlier task first, so at most one flush task runs from this manager.
        stopIndexProcessor();
        regionIndexProcessor = foliaAPI.runAsyncRepeating(new Runnable() {
            @Override
            public void run() {
                try {
                    regionIndex.flushPending();
                } catch (RuntimeException exception) {
                    LOGGER.log(Level.SEVERE,
                            "Failed to flush pending region index batch; batch retained for retry.", exception);
                }
            }
        }, 1L, 1L);
    }

    public synchronized void stopIndexProcessor() {
        if (regionIndexProcessor != null) {
            regionIndexProcessor.cancel();
            regionIndexProcessor = null;
        }
    }

    /**
     * Copies the map, so the caller gets a fixed snapshot instead of the live map.
     */
    public Map<String, RegionDefinition> regionsByKey() {
        return Collections.unmodifiableMap(new ConcurrentHashMap<String, RegionDefinition>(regions));
    }

    public RegionInheritanceResolver inheritanceResolver() {
        return inheritanceResolver;
    }

    public RegionFlagRegistry flagRegistry() {
        return flagRegistry;
    }

    /**
     * Saves every region synchronously; it does not take the manager lock, and iterating the
     * concurrent map may or may not see changes made meanwhile.
     */
    public void flush() {
        for (RegionDefinition region : regions.values()) {
            repository.saveNow(region);
        }
    }

    private void incrementRevision() {
        revision.incrementAndGet();
    }

    /**
     * Each queued rebuild carries a full snapshot of all regions, not only the one that changed.
     */
    private void queueIndexRebuild() {
        regionIndex.queueRebuild(new ArrayList<RegionDefinition>(regions.values()));
    }

    /**
     * Shared tail of every update: map first, so lookups by key see the change at once, then index
     * queue, async save, cache clear and revision.
     */
    private RegionDefinition storeAndReindex(RegionDefinition updated) {
        regions.put(updated.key(), updated);
        queueIndexRebuild();
        repository.saveAsync(updated);
        playerStateService.clearResolvedFlagCaches();
        incrementRevision();
        return updated;
    }

    /**
     * Turns an unknown key into IllegalArgumentException before any value checks.
     */
    private RegionFlagDefinition requireFlagDefinition(String flagKey) {
        RegionFlagDefinition definition = flagRegistry.get(flagKey);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown region flag: " + flagKey);
        }
        return definition;
    }

    /**
     * Null or blank values skip validation and are accepted as they are. Boolean values are not
     * trimmed.
     */
    private void validateFlagValue(RegionFlagDefinition definition, String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return;
        }
        // State values go through FlagState.fromInput, the same parser resolveBoolean uses.
        if (definition.getType() == RegionFlagType.STATE && FlagState.fromInput(rawValue) == null) {
            throw new IllegalArgumentException("Invalid state flag value: " + rawValue);
        }
        if (definition.getType() == RegionFlagType.INTEGER) {
            // The parsed number is discarded; a bad value throws NumberFormatException, a subclass
            // of IllegalArgumentException, so callers see one exception type for every flag type.
            Integer.parseInt(rawValue.trim());
        }
        if (definition.getType() == RegionFlagType.DOUBLE) {
            OptionalDouble parsed = RegionFlagValueParser.finiteDouble(rawValue);
            if (!parsed.isPresent()) {
                throw new IllegalArgumentException("Invalid double flag value: " + rawValue);
            }
        }
        // The match is exact apart from case, so "YES" passes and " yes" is rejected.
        if (definition.getType() == RegionFlagType.BOOLEAN) {
            if (!("true".equalsIgnoreCase(rawValue) || "false".equalsIgnoreCase(rawValue)
                    || "yes".equalsIgnoreCase(rawValue) || "no".equalsIgnoreCase(rawValue))) {
                throw new IllegalArgumentException("Invalid boolean flag value: " + rawValue);
            }
        }
        // The same parser resolveMaterialSet uses, so a stored value it accepts here also resolves
        // to a non-empty set there.
        if (definition.getType() == RegionFlagType.MATERIAL_SET) {
            ParsedMaterialSet parsed = MaterialSetParser.parse(rawValue);
            if (parsed.hasInvalidTokens()) {
                throw new IllegalArgumentException("Invalid material(s): " + parsed.invalidTokens());
            }
        }
    }
}
