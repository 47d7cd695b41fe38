/*
 * Decides whether a player may break blocks, place blocks or place entities at a location, from
 * the regions that apply there, and folds the three checks into one build verdict. Break and place
 * checks run in a fixed order: a temporal flag set to ALLOW wins outright, then an owner or member
 * role bypass taken from the top-priority regions, then the specific flag resolved through the
 * region manager's inheritance resolver, falling back to 'build' when the specific flag is unset.
 * Placement also consults a material blacklist for the location, which overrides the block-place
 * role bypass unless the role bypasses the blacklist itself. Location-based overloads fetch the
 * applicable regions from RegionManager and hand them to list-based overloads. Decision methods
 * return allowed defaults on missing input or when no region applies, while the raw state getters
 * return null instead.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.config.DomainAccessSettings;
import com.dalnenex.smpregions.config.DomainRoleSettings;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Apart from the role settings it holds no state, so every call works only on the RegionManager
 * and region list passed in.
 */
public final class RegionBuildAccessResolver {
    /**
     * Supplies the owner and member role settings read by the domain bypass; the constructor
     * guarantees it is non-null.
     */
    private final DomainAccessSettings domainAccessSettings;

    /**
     * Chosen by MutationAccessDecision.route from the temporal flag, the allowed verdict and any
     * caller-supplied bypass.
     */
    public enum MutationRoute {
        TEMPORAL,
        PERMANENT,
        DENY
    }

    /**
     * Immutable result of one mutation check: allowed is the overall verdict, temporalAllowed is
     * set only when a temporal flag resolved to ALLOW, and blacklistDenied only when placement hit
     * the material blacklist.
     */
    public static final class MutationAccessDecision {
        /**
         * Shared instance with both states null, handed out when there is nothing to resolve, so
         * callers reading primaryState must expect null.
         */
        private static final MutationAccessDecision ALLOWED_DEFAULT =
                new MutationAccessDecision(true, false, false, null, null);
        /**
         * Shared denied instance carrying DENY as its primary state and no temporal state.
         */
        private static final MutationAccessDecision DENIED_DEFAULT =
                new MutationAccessDecision(false, false, false, FlagState.DENY, null);

        private final boolean allowed;
        private final boolean temporalAllowed;
        private final boolean blacklistDenied;
        private final FlagState primaryState;
        private final FlagState temporalState;

        private MutationAccessDecision(boolean allowed,
                                       boolean temporalAllowed,
                                       boolean blacklistDenied,
                                       FlagState primaryState,
                                       FlagState temporalState) {
            this.allowed = allowed;
            this.temporalAllowed = temporalAllowed;
            this.blacklistDenied = blacklistDenied;
            this.primaryState = primaryState;
            this.temporalState = temporalState;
        }

        public static MutationAccessDecision allowedDefault() {
            return ALLOWED_DEFAULT;
        }

        public static MutationAccessDecision deniedDefault() {
            return DENIED_DEFAULT;
        }

        /**
         * Builds a fresh instance without checking that the arguments agree with each other;
         * keeping them consistent is up to the resolver methods.
         */
        public static MutationAccessDecision of(boolean allowed,
                                                boolean temporalAllowed,
                                                boolean blacklistDenied,
                                                FlagState primaryState,
                                                FlagState temporalState) {
            return new MutationAccessDecision(allowed, temporalAllowed, blacklistDenied, primaryState, temporalState);
        }

        public boolean allowed() {
            return allowed;
        }

        public boolean temporalAllowed() {
            return temporalAllowed;
        }

        public boolean blacklistDenied() {
            return blacklistDenied;
        }

        /**
         * Returns the primary flag state resolved for this mutation, such as the
         * 'block-break' or 'block-place' state.
         */
        public FlagState primaryState() {
            return primaryState;
        }

        /**
         * Temporal flag state ("temporal-block-break" or "temporal-block-place").
         * ALLOW denotes temporal permission.
         */
        public FlagState temporalState() {
            return temporalState;
        }

        /**
         * Temporal permission is tested first, so it wins even when primaryBypass is true; for
         * example allowed false, temporalAllowed false and primaryBypass true gives PERMANENT, and
         * all three false gives DENY.
         */
        public MutationRoute route(boolean primaryBypass) {
            if (temporalAllowed) {
                return MutationRoute.TEMPORAL;
            }

            if (allowed || primaryBypass) {
                return MutationRoute.PERMANENT;
            }

            return MutationRoute.DENY;
        }
    }

    /**
     * Bundles the break, place and entity-place decisions for one spot together with the combined
     * canBuild verdict.
     */
    public static final class BuildAccessDecision {
        /**
         * Used whenever no region applies or input is missing, so canBuild is true and every part
         * reports allowed with null states.
         */
        private static final BuildAccessDecision ALLOWED_DEFAULT =
                new BuildAccessDecision(true,
                        MutationAccessDecision.allowedDefault(),
                        MutationAccessDecision.allowedDefault(),
                        MutationAccessDecision.allowedDefault());

        private final boolean canBuild;
        private final MutationAccessDecision breakDecision;
        private final MutationAccessDecision placeDecision;
        private final MutationAccessDecision entityPlaceDecision;

        private BuildAccessDecision(boolean canBuild,
                                    MutationAccessDecision breakDecision,
                                    MutationAccessDecision placeDecision,
                                    MutationAccessDecision entityPlaceDecision) {
            this.canBuild = canBuild;
            this.breakDecision = breakDecision;
            this.placeDecision = placeDecision;
            // of() has already replaced null parts, so here only the entity-place part is guarded
            // again; the break and place parts are stored as given.
            this.entityPlaceDecision = entityPlaceDecision == null
                    ? MutationAccessDecision.allowedDefault()
                    : entityPlaceDecision;
        }

        public static BuildAccessDecision allowedDefault() {
            return ALLOWED_DEFAULT;
        }

        /**
         * Null parts become the allowed default. canBuild is true if any one of the three is
         * allowed. For example, break DENY, place unset and entity-place DENY still gives canBuild
         * true, because an unset place counts as allowed.
         */
        public static BuildAccessDecision of(MutationAccessDecision breakDecision,
                                             MutationAccessDecision placeDecision,
                                             MutationAccessDecision entityPlaceDecision) {
            MutationAccessDecision safeBreakDecision = breakDecision == null
                    ? MutationAccessDecision.allowedDefault()
                    : breakDecision;
            MutationAccessDecision safePlaceDecision = placeDecision == null
                    ? MutationAccessDecision.allowedDefault()
                    : placeDecision;
            MutationAccessDecision safeEntityPlaceDecision = entityPlaceDecision == null
                    ? MutationAccessDecision.allowedDefault()
                    : entityPlaceDecision;
            return new BuildAccessDecision(
                    safeBreakDecision.allowed() || safePlaceDecision.allowed() || safeEntityPlaceDecision.allowed(),
                    safeBreakDecision,
                    safePlaceDecision,
                    safeEntityPlaceDecision
            );
        }

        public boolean canBuild() {
            return canBuild;
        }

        public MutationAccessDecision breakDecision() {
            return breakDecision;
        }

        public MutationAccessDecision placeDecision() {
            return placeDecision;
        }

        public MutationAccessDecision entityPlaceDecision() {
            return entityPlaceDecision;
        }
    }

    /**
     * Keeps the probe just below the player, the probe at the feet and the one of the two chosen
     * to decide.
     */
    public static final class StandingBuildAccessDecision {
        private final LocationBuildAccessDecision selectedDecision;
        private final LocationBuildAccessDecision supportDecision;
        private final LocationBuildAccessDecision feetDecision;

        private StandingBuildAccessDecision(LocationBuildAccessDecision selectedDecision,
                                            LocationBuildAccessDecision supportDecision,
                                            LocationBuildAccessDecision feetDecision) {
            this.selectedDecision = selectedDecision;
            this.supportDecision = supportDecision;
            this.feetDecision = feetDecision;
        }

        public boolean canBuild() {
            // Only the chosen probe decides; a null choice counts as allowed.
            return selectedDecision == null || selectedDecision.canBuild();
        }
    }

    /**
     * Pairs a build decision with whether any region applied at the probed spot.
     */
    public static final class LocationBuildAccessDecision {
        private final boolean hasApplicableRegion;
        private final BuildAccessDecision buildAccessDecision;

        private LocationBuildAccessDecision(boolean hasApplicableRegion,
                                            BuildAccessDecision buildAccessDecision) {
            this.hasApplicableRegion = hasApplicableRegion;
            this.buildAccessDecision = buildAccessDecision == null
                    ? BuildAccessDecision.allowedDefault()
                    : buildAccessDecision;
        }

        public boolean hasApplicableRegion() {
            return hasApplicableRegion;
        }

        public boolean canBuild() {
            // With no applicable region the stored decision is ignored and building is allowed.
            return !hasApplicableRegion || buildAccessDecision.canBuild();
        }
    }

    /**
     * Fails fast so later calls to owners() and members() on the settings never meet a null
     * reference.
     */
    public RegionBuildAccessResolver(DomainAccessSettings domainAccessSettings) {
        if (domainAccessSettings == null) {
            throw new IllegalArgumentException("domainAccessSettings cannot be null");
        }

        this.domainAccessSettings = domainAccessSettings;
    }

    /**
     * Passes no specific key, so resolveState asks for 'build' directly; the result is null on
     * missing input, and may be null when no region sets the flag.
     */
    public FlagState resolveBuildState(Location location, UUID playerId, RegionManager regionManager) {
        return resolveState(location, playerId, regionManager, null);
    }

    public FlagState resolveBreakState(Location location, UUID playerId, RegionManager regionManager) {
        return resolveState(location, playerId, regionManager, "block-break");
    }

    public FlagState resolvePlaceState(Location location, UUID playerId, RegionManager regionManager) {
        return resolveState(location, playerId, regionManager, "block-place");
    }

    public boolean canBuild(Location location, UUID playerId, RegionManager regionManager) {
        return resolveBuildAccess(location, playerId, regionManager).canBuild();
    }

    /**
     * No location is passed, and placement inside resolveBuildAccess is checked with no material,
     * so the blacklist never affects this verdict.
     */
    public boolean canBuild(List<RegionDefinition> applicable,
                            UUID playerId,
                            RegionManager regionManager) {
        return resolveBuildAccess(applicable, playerId, null, regionManager).canBuild();
    }

    public boolean canBuildAtStandingLocation(Location location, UUID playerId, RegionManager regionManager) {
        return resolveStandingBuildAccess(location, playerId, regionManager).canBuild();
    }

    /**
     * Invalid input fills all three slots with the same allowed decision marked as having no
     * applicable region.
     */
    public StandingBuildAccessDecision resolveStandingBuildAccess(Location rawLocation,
                                                                  UUID playerId,
                                                                  RegionManager regionManager) {
        if (rawLocation == null || rawLocation.getWorld() == null || playerId == null || regionManager == null) {
            LocationBuildAccessDecision allowed = new LocationBuildAccessDecision(false, BuildAccessDecision.allowedDefault());
            return new StandingBuildAccessDecision(allowed, allowed, allowed);
        }

        // Bukkit's subtract changes the Location it is called on, so it is applied to a clone to
        // leave the caller's location untouched; a player standing on a block top at y=64.0 is
        // probed at y=63.99, inside block 63.
        Location supportLocation = rawLocation.clone().subtract(0.0D, 0.01D, 0.0D);
        Location feetLocation = rawLocation.clone();

        LocationBuildAccessDecision supportDecision = resolveLocationBuildAccess("support", supportLocation, playerId, regionManager);
        LocationBuildAccessDecision feetDecision = resolveLocationBuildAccess("feet", feetLocation, playerId, regionManager);
        // Regions at the supporting block take precedence; the feet probe decides only when
        // nothing applies below, for example when the block underneath lies outside every region
        // but the feet do not.
        LocationBuildAccessDecision selectedDecision = supportDecision.hasApplicableRegion() ? supportDecision : feetDecision;
        return new StandingBuildAccessDecision(selectedDecision, supportDecision, feetDecision);
    }

    /**
     * Records whether any region applied so that canBuild can treat an empty spot as allowed
     * without consulting the stored decision.
     */
    private LocationBuildAccessDecision resolveLocationBuildAccess(String label,
                                                                   Location location,
                                                                   UUID playerId,
                                                                   RegionManager regionManager) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return new LocationBuildAccessDecision(false, BuildAccessDecision.allowedDefault());
        }

        List<RegionDefinition> applicable = regionManager.applicable(location);
        // A null list from the region manager is treated the same as an empty one.
        boolean hasApplicableRegion = applicable != null && !applicable.isEmpty();
        BuildAccessDecision decision = hasApplicableRegion
                ? resolveBuildAccess(applicable, playerId, location, regionManager)
                : BuildAccessDecision.allowedDefault();
        return new LocationBuildAccessDecision(hasApplicableRegion, decision);
    }

    /**
     * Looks up the regions at the location and delegates; missing input gives the shared allowed
     * default.
     */
    public BuildAccessDecision resolveBuildAccess(Location location,
                                                  UUID playerId,
                                                  RegionManager regionManager) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return BuildAccessDecision.allowedDefault();
        }

        return resolveBuildAccess(regionManager.applicable(location), playerId, location, regionManager);
    }

    public BuildAccessDecision resolveBuildAccess(List<RegionDefinition> applicable,
                                                  UUID playerId,
                                                  Location location,
                                                  RegionManager regionManager) {
        // An empty list yields the allowed default, so a spot outside every region is buildable;
        // placement is checked with a null material, so isBlacklistedMaterial returns false and
        // the blacklist plays no part in this combined decision.
        if (applicable == null || applicable.isEmpty() || playerId == null || regionManager == null) {
            return BuildAccessDecision.allowedDefault();
        }

        // 'build' is a fallback flag: break and place resolve their specific flags first
        // and fall back to 'build' when the specific flag is unset.

        return BuildAccessDecision.of(
                resolveBreakAccess(applicable, playerId, regionManager),
                resolvePlaceAccess(applicable, playerId, null, location, regionManager),
                resolveEntityPlaceAccess(applicable, playerId, regionManager)
        );
    }

    public MutationAccessDecision resolveBreakAccess(Location location,
                                                     UUID playerId,
                                                     RegionManager regionManager) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return MutationAccessDecision.allowedDefault();
        }

        return resolveBreakAccess(regionManager.applicable(location), playerId, regionManager);
    }

    /**
     * Checks run in order: temporal flag, then role bypass, then the block-break flag with its
     * 'build' fallback; the first two return early.
     */
    public MutationAccessDecision resolveBreakAccess(List<RegionDefinition> applicable,
                                                     UUID playerId,
                                                     RegionManager regionManager) {
        if (applicable == null || applicable.isEmpty() || playerId == null || regionManager == null) {
            return MutationAccessDecision.allowedDefault();
        }

        // Resolved before any role check, and roleBypasses refuses temporal keys, so this value
        // comes only from region flags.
        FlagState temporalBreakState = resolveTemporalState(applicable, regionManager, "temporal-block-break");
        if (temporalBreakState == FlagState.ALLOW) {
            // The early return leaves the primary state null, so callers reading primaryState
            // after a temporal allow get null.
            return MutationAccessDecision.of(true, true, false, null, temporalBreakState);
        }

        // True when the player owns or is a member of a top-priority region whose role bypasses
        // block-break or 'build'; the temporal state is still reported for reference.
        if (hasPermanentDomainMutationBypass(applicable, playerId, regionManager, "block-break")) {
            return MutationAccessDecision.of(true, false, false, FlagState.ALLOW, temporalBreakState);
        }

        // The flag lookup repeats the same bypass check, which cannot succeed after the step
        // above, so it falls through to the flags; anything but DENY counts as allowed, so when
        // neither block-break nor 'build' is set the null state allows the break.
        FlagState blockBreakState = resolvePrimaryState(applicable, playerId, regionManager, "block-break");
        return MutationAccessDecision.of(
                blockBreakState != FlagState.DENY,
                false,
                false,
                blockBreakState,
                temporalBreakState
        );
    }

    /**
     * Passes no material, so the blacklist check is skipped for this overload.
     */
    public MutationAccessDecision resolvePlaceAccess(Location location,
                                                     UUID playerId,
                                                     RegionManager regionManager) {
        return resolvePlaceAccess(location, playerId, null, regionManager);
    }

    public MutationAccessDecision resolvePlaceAccess(Location location,
                                                     UUID playerId,
                                                     Material material,
                                                     RegionManager regionManager) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return MutationAccessDecision.allowedDefault();
        }

        return resolvePlaceAccess(regionManager.applicable(location), playerId, material, location, regionManager);
    }

    /**
     * Same order as break access, with the blacklist check inserted before the role bypass.
     */
    public MutationAccessDecision resolvePlaceAccess(List<RegionDefinition> applicable,
                                                     UUID playerId,
                                                     Material material,
                                                     Location location,
                                                     RegionManager regionManager) {
        if (applicable == null || applicable.isEmpty() || playerId == null || regionManager == null) {
            return MutationAccessDecision.allowedDefault();
        }

        FlagState temporalPlaceState = resolveTemporalState(applicable, regionManager, "temporal-block-place");
        if (temporalPlaceState == FlagState.ALLOW) {
            return MutationAccessDecision.of(true, true, false, null, temporalPlaceState);
        }

        // Computed before the bypass so a blacklisted material overrides an owner or member
        // block-place bypass; only a role that bypasses block-place-blacklist, or 'build' through
        // isBuildingFlag, escapes it.
        boolean blacklistDenied = isBlacklistedMaterial(applicable, playerId, material, location, regionManager);

        if (!blacklistDenied && hasPermanentDomainMutationBypass(applicable, playerId, regionManager, "block-place")) {
            return MutationAccessDecision.of(true, false, false, FlagState.ALLOW, temporalPlaceState);
        }

        // Still resolved when blacklisted, so the flag's own state is reported even though the
        // verdict is a refusal.
        FlagState blockPlaceState = resolvePrimaryState(applicable, playerId, regionManager, "block-place");
        // For example a blacklisted material under block-place ALLOW gives allowed false,
        // blacklistDenied true and primaryState ALLOW.
        return MutationAccessDecision.of(
                !blacklistDenied && blockPlaceState != FlagState.DENY,
                false,
                blacklistDenied,
                blockPlaceState,
                temporalPlaceState
        );
    }

    public MutationAccessDecision resolveEntityPlaceAccess(Location location,
                                                           UUID playerId,
                                                           RegionManager regionManager) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return MutationAccessDecision.allowedDefault();
        }

        return resolveEntityPlaceAccess(regionManager.applicable(location), playerId, regionManager);
    }

    /**
     * Has no temporal or blacklist step; the role bypass happens inside resolvePrimaryState.
     */
    public MutationAccessDecision resolveEntityPlaceAccess(List<RegionDefinition> applicable,
                                                           UUID playerId,
                                                           RegionManager regionManager) {
        if (applicable == null || applicable.isEmpty() || playerId == null || regionManager == null) {
            return MutationAccessDecision.allowedDefault();
        }

        FlagState entityPlaceState = resolvePrimaryState(
                applicable,
                playerId,
                regionManager,
                "entity-place"
        );

        // Only an explicit DENY refuses, so a null state from unset flags allows the entity.
        boolean allowed = entityPlaceState != FlagState.DENY;
        return MutationAccessDecision.of(allowed, false, false, entityPlaceState, null);
    }

    public boolean canBreak(Location location, UUID playerId, RegionManager regionManager) {
        return resolveBreakAccess(location, playerId, regionManager).allowed();
    }

    /**
     * Uses no material, so only the flags and role bypass decide; the overload below adds the
     * blacklist check for a given material.
     */
    public boolean canPlace(Location location, UUID playerId, RegionManager regionManager) {
        return resolvePlaceAccess(location, playerId, regionManager).allowed();
    }

    public boolean canPlace(Location location, UUID playerId, Material material, RegionManager regionManager) {
        return resolvePlaceAccess(location, playerId, material, regionManager).allowed();
    }

    public boolean canPlaceEntity(Location location, UUID playerId, RegionManager regionManager) {
        return resolveEntityPlaceAccess(location, playerId, regionManager).allowed();
    }

    /**
     * Maps a null key to 'build' and returns null rather than a default on missing input.
     */
    private FlagState resolveState(Location location,
                                   UUID playerId,
                                   RegionManager regionManager,
                                   String specificFlagKey) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return null;
        }

        return resolvePrimaryState(
                regionManager.applicable(location),
                playerId,
                regionManager,
                specificFlagKey == null ? "build" : specificFlagKey
        );
    }

    /**
     * Order: top-priority role bypass, then the specific flag, then 'build'; for example
     * block-place unset with 'build' DENY resolves to DENY, while block-place ALLOW with 'build'
     * DENY resolves to ALLOW.
     */
    private FlagState resolvePrimaryState(List<RegionDefinition> applicable,
                                          UUID playerId,
                                          RegionManager regionManager,
                                          String specificFlagKey) {
        if (applicable == null || applicable.isEmpty() || playerId == null || regionManager == null) {
            return null;
        }

        String requestedFlagKey = specificFlagKey == null ? "build" : specificFlagKey;
        // The bypass yields only ALLOW or null, so a non-null result always means ALLOW.
        FlagState topBucketBypass = resolveTopPriorityDomainBypass(applicable, playerId, requestedFlagKey, regionManager);
        if (topBucketBypass != null) {
            return topBucketBypass;
        }

        // When 'build' itself is requested the specific lookup is skipped to avoid resolving the
        // same flag twice.
        if (!"build".equals(requestedFlagKey)) {
            FlagState specificState = regionManager.inheritanceResolver().resolveState(
                    applicable,
                    regionManager.internalRegionsByKey(),
                    regionManager.flagRegistry(),
                    requestedFlagKey
            );
            // Only null falls through; an explicit ALLOW or DENY on the specific flag beats
            // whatever 'build' holds.
            if (specificState != null) {
                return specificState;
            }
        }

        return regionManager.inheritanceResolver().resolveState(
                applicable,
                regionManager.internalRegionsByKey(),
                regionManager.flagRegistry(),
                "build"
        );
    }

    /**
     * Resolves the flag straight from the regions with no role bypass, and throws on any key other
     * than the two temporal ones.
     */
    private FlagState resolveTemporalState(List<RegionDefinition> applicable, RegionManager regionManager, String flagKey) {
        if (applicable == null || applicable.isEmpty() || regionManager == null || flagKey == null) {
            return null;
        }
        if (!isTemporalMutationFlag(flagKey)) {
            throw new IllegalArgumentException("resolveTemporalState called with non-temporal flag: " + flagKey);
        }

        return regionManager.inheritanceResolver().resolveState(
                applicable,
                regionManager.internalRegionsByKey(),
                regionManager.flagRegistry(),
                flagKey
        );
    }

    /**
     * Returns false when the material or location is missing, when a top-priority role bypasses
     * the blacklist, or when no material set is found.
     */
    private boolean isBlacklistedMaterial(List<RegionDefinition> applicable,
                                          UUID playerId,
                                          Material material,
                                          Location location,
                                          RegionManager regionManager) {
        if (applicable == null || applicable.isEmpty() || playerId == null || material == null || location == null || regionManager == null) {
            return false;
        }

        if (resolveTopPriorityDomainBypass(applicable, playerId, "block-place-blacklist", regionManager) == FlagState.ALLOW) {
            return false;
        }

        // The set is looked up by location through the region manager rather than taken from the
        // applicable list passed in.
        Set<Material> materialSet = regionManager.resolveMaterialSet(location, "block-place-blacklist");
        return materialSet != null && materialSet.contains(material);
    }

    /**
     * Only these flags carry temporal mutation values; domain roles never bypass them.
     */
    private boolean isTemporalMutationFlag(String flagKey) {
        return "temporal-block-break".equals(flagKey) || "temporal-block-place".equals(flagKey);
    }

    /**
     * Interaction flags that owners and members always bypass, regardless of role settings.
     */
    private boolean isMandatoryInteractionDomainBypassFlag(String flagKey) {
        return "interact".equals(flagKey)
                || "interact-entity".equals(flagKey);
    }

    /**
     * A role that bypasses 'build' also bypasses every key listed here, as roleBypasses falls back
     * to 'build' for them.
     */
    private boolean isBuildingFlag(String flagKey) {
        return "build".equals(flagKey)
            || "block-break".equals(flagKey)
            || "block-place".equals(flagKey)
            || "entity-place".equals(flagKey)
            || "block-place-blacklist".equals(flagKey);
    }

    /**
     * Checks the role bypass for any flag key at a location; a null key is treated as 'build', and
     * a spot with no regions gives false.
     */
    public boolean hasDomainBypass(Location location,
                                   UUID playerId,
                                   RegionManager regionManager,
                                   String requestedFlagKey) {
        if (location == null || location.getWorld() == null || playerId == null || regionManager == null) {
            return false;
        }

        List<RegionDefinition> applicable = regionManager.applicable(location);
        return resolveTopPriorityDomainBypass(applicable, playerId, requestedFlagKey, regionManager) == FlagState.ALLOW;
    }

    /**
     * Temporal keys are refused before the interaction keys are granted, and the role's own list
     * is consulted before the 'build' fallback; for example a member role listing only 'build'
     * gets 'interact' (mandatory) and 'block-break' (fallback) but not a key outside both groups.
     */
    private boolean roleBypasses(DomainRoleSettings roleSettings, String requestedFlagKey) {
        if (roleSettings == null) {
            return false;
        }

        // A null key is treated as a request for 'build'.
        if (requestedFlagKey == null) {
            return roleSettings.bypassesFlag("build");
        }

        if (isTemporalMutationFlag(requestedFlagKey)) {
            return false;
        }

        if (isMandatoryInteractionDomainBypassFlag(requestedFlagKey)) {
            return true;
        }

        if (roleSettings.bypassesFlag(requestedFlagKey)) {
            return true;
        }

        if (isBuildingFlag(requestedFlagKey)) {
            return roleSettings.bypassesFlag("build");
        }

        return false;
    }

    /**
     * Returns ALLOW or null, never DENY; regionManager must be non-null, and every caller here
     * checks it first.
     */
    private FlagState resolveTopPriorityDomainBypass(List<RegionDefinition> applicable,
                                                     UUID playerId,
                                                     String requestedFlagKey,
                                                     RegionManager regionManager) {
        if (applicable == null || applicable.isEmpty()) {
            return null;
        }

        // Only the leading run of regions sharing the first region's priority is examined; with
        // priorities 10, 10, 5 both priority-10 regions are checked and the loop stops at 5, so
        // owning the priority-5 region grants nothing.
        int highestPriority = applicable.get(0).priority();
        for (RegionDefinition region : applicable) {
            if (region.priority() != highestPriority) {
                break;
            }

            // Within each region the owner role is tried before the member role, and the first
            // region granting a bypass returns.
            RegionAssociationResolver.Association association = regionManager.association(region, playerId);
            if (association == RegionAssociationResolver.Association.OWNER
                    && roleBypasses(domainAccessSettings.owners(), requestedFlagKey)) {
                return FlagState.ALLOW;
            }
            if (association == RegionAssociationResolver.Association.MEMBER
                    && roleBypasses(domainAccessSettings.members(), requestedFlagKey)) {
                return FlagState.ALLOW;
            }
        }

        return null;
    }

    /**
     * Boolean form of the top-priority bypass for the primary break or place key.
     */
    private boolean hasPermanentDomainMutationBypass(List<RegionDefinition> applicable,
                                                     UUID playerId,
                                                     RegionManager regionManager,
                                                     String primaryFlagKey) {
        return resolveTopPriorityDomainBypass(applicable, playerId, primaryFlagKey, regionManager) == FlagState.ALLOW;
    }
}
