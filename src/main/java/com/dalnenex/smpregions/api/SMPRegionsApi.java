/*
 * A facade over the region plugin's services that lets other code register flags, look up and
 * resolve regions, and change owners, members and parents. Nearly every method hands straight off
 * to RegionManager or RegionFlagRegistry, which are supplied at construction. Overloads that take
 * a name-or-UUID string first ask the plugin's PlayerIdentityService, which is fetched from the
 * plugin singleton on each call, to turn the string into a UUID or actor reference. Adding an
 * owner or member needs a resolved actor. Removal and checks fall back to the manager's
 * string-based overloads when no UUID is found.
 */
package com.dalnenex.smpregions.api;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.PlayerIdentity;
import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionFlagDefinition;
import com.dalnenex.smpregions.model.RegionFlagType;
import com.dalnenex.smpregions.service.PlayerIdentityService;
import com.dalnenex.smpregions.service.RegionAssociationResolver;
import com.dalnenex.smpregions.service.RegionFlagRegistry;
import com.dalnenex.smpregions.service.RegionManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public final class SMPRegionsApi {
    /**
     * Receives region lookups, flag resolution and owner/member changes, with no extra checks
     * added by this facade around those calls.
     */
    private final RegionManager regionManager;
    private final RegionFlagRegistry flagRegistry;

    public SMPRegionsApi(RegionManager regionManager, RegionFlagRegistry flagRegistry) {
        this.regionManager = regionManager;
        this.flagRegistry = flagRegistry;
    }

    /**
     * The key, value type, description and default raw value go to the registry as given, so any
     * validation or rejection of duplicate keys is decided there.
     */
    public RegionFlagDefinition registerFlag(String key, RegionFlagType valueType, String description, String defaultRawValue) {
        return this.flagRegistry.register(key, valueType, description, defaultRawValue);
    }

    public RegionFlagDefinition registerStateFlag(String key, String description) {
        return this.flagRegistry.registerStateFlag(key, description);
    }

    public boolean hasFlag(String key) {
        return this.flagRegistry.contains(key);
    }

    public RegionDefinition getRegion(String world, String name) {
        return this.regionManager.find(world, name);
    }

    public List<RegionDefinition> applicable(Location location) {
        return this.regionManager.applicable(location);
    }

    public FlagState resolveState(Location location, String key) {
        return this.regionManager.resolveState(location, key);
    }

    public String resolveRaw(Location location, String key) {
        return this.regionManager.resolveRawFlag(location, key);
    }

    /**
     * The caller's default is passed through rather than applied here, so the manager decides when
     * it replaces a missing or unusable value.
     */
    public Integer resolveInteger(Location location, String key, Integer defaultValue) {
        return this.regionManager.resolveInteger(location, key, defaultValue);
    }

    public Boolean resolveBoolean(Location location, String key, Boolean defaultValue) {
        return this.regionManager.resolveBoolean(location, key, defaultValue);
    }

    public RegionDefinition setFlag(RegionDefinition region, String key, String value) {
        return this.regionManager.updateFlag(region, key, value);
    }

    /**
     * Clearing goes through the same update call as setFlag with a null value, so setFlag(region,
     * key, null) takes the same path.
     */
    public RegionDefinition unsetFlag(RegionDefinition region, String key) {
        return this.regionManager.updateFlag(region, key, null);
    }

    public RegionDefinition addOwner(RegionDefinition region, UUID owner) {
        return this.regionManager.addOwner(region, owner);
    }

    public RegionDefinition addOwner(RegionDefinition region, String ownerNameOrUuid) {
        // Adding needs a concrete actor reference, so a string the identity service cannot map to
        // a player is rejected with IllegalArgumentException instead of being forwarded.
        RegionActorRef actor = identityService().ref(ownerNameOrUuid);
        if (actor == null) {
            throw new IllegalArgumentException("Unknown player: " + ownerNameOrUuid);
        }
        return this.regionManager.addOwner(region, actor);
    }

    public RegionDefinition removeOwner(RegionDefinition region, UUID owner) {
        return this.regionManager.removeOwner(region, owner);
    }

    public RegionDefinition removeOwner(RegionDefinition region, String ownerNameOrUuid) {
        // The UUID path is tried first. If the string does not resolve, for example a name the
        // identity service has never seen, the raw string goes to the manager's name-based removal
        // instead of failing.
        UUID uuid = identityService().resolveUuid(ownerNameOrUuid);
        return uuid != null ? this.regionManager.removeOwner(region, uuid) : this.regionManager.removeOwner(region, ownerNameOrUuid);
    }

    public RegionDefinition addMember(RegionDefinition region, UUID member) {
        return this.regionManager.addMember(region, member);
    }

    public RegionDefinition addMember(RegionDefinition region, String memberNameOrUuid) {
        RegionActorRef actor = identityService().ref(memberNameOrUuid);
        if (actor == null) {
            throw new IllegalArgumentException("Unknown player: " + memberNameOrUuid);
        }
        return this.regionManager.addMember(region, actor);
    }

    public RegionDefinition removeMember(RegionDefinition region, UUID member) {
        return this.regionManager.removeMember(region, member);
    }

    public RegionDefinition removeMember(RegionDefinition region, String memberNameOrUuid) {
        UUID uuid = identityService().resolveUuid(memberNameOrUuid);
        return uuid != null ? this.regionManager.removeMember(region, uuid) : this.regionManager.removeMember(region, memberNameOrUuid);
    }

    /**
     * The parent is given by name, and how it is looked up and checked is left to the manager.
     */
    public RegionDefinition setParent(RegionDefinition region, String parentName) {
        return this.regionManager.updateParent(region, parentName);
    }

    public boolean isOwner(RegionDefinition region, UUID player) {
        return this.regionManager.isOwner(region, player);
    }

    public boolean isOwner(RegionDefinition region, String playerNameOrUuid) {
        UUID uuid = identityService().resolveUuid(playerNameOrUuid);
        // Same fallback as removal: a resolved UUID uses the UUID check, otherwise the raw string
        // is checked by the manager.
        return uuid != null ? this.regionManager.isOwner(region, uuid) : this.regionManager.isOwner(region, playerNameOrUuid);
    }

    public boolean isMember(RegionDefinition region, UUID player) {
        return this.regionManager.isMember(region, player);
    }

    public boolean isMember(RegionDefinition region, String playerNameOrUuid) {
        UUID uuid = identityService().resolveUuid(playerNameOrUuid);
        return uuid != null ? this.regionManager.isMember(region, uuid) : this.regionManager.isMember(region, playerNameOrUuid);
    }

    public RegionAssociationResolver.Association association(RegionDefinition region, UUID player) {
        return this.regionManager.association(region, player);
    }

    public RegionAssociationResolver.Association association(RegionDefinition region, String playerNameOrUuid) {
        UUID uuid = identityService().resolveUuid(playerNameOrUuid);
        // Returns the resolver's association value for the player, with the same UUID-first,
        // string-fallback rule as the other name-based overloads.
        return uuid != null ? this.regionManager.association(region, uuid) : this.regionManager.association(region, playerNameOrUuid);
    }

    /**
     * Break, place and build checks take only a UUID, so callers holding a name must resolve it
     * first, for example through identity(String).
     */
    public FlagState resolveBreakState(Location location, UUID actor) {
        return this.regionManager.resolveBreakState(location, actor);
    }

    public FlagState resolvePlaceState(Location location, UUID actor) {
        return this.regionManager.resolvePlaceState(location, actor);
    }

    public boolean canBuild(Location location, UUID actor) {
        return this.regionManager.canBuild(location, actor);
    }

    public Collection<RegionActorRef> owners(RegionDefinition region) {
        // Reads the actor collections straight from the passed region's domains, without the
        // manager, so the result reflects exactly that region instance.
        return region.domains().owners();
    }

    public Collection<RegionActorRef> members(RegionDefinition region) {
        return region.domains().members();
    }

    public PlayerIdentity identity(String nameOrUuid) {
        return identityService().get(nameOrUuid);
    }

    public PlayerIdentity identity(UUID uuid) {
        return identityService().get(uuid);
    }

    /**
     * The service is looked up again on every call rather than cached. Every name-based overload
     * and both identity methods therefore throw IllegalStateException whenever the plugin instance
     * or its identity service is null.
     */
    private PlayerIdentityService identityService() {
        SMPRegions plugin = SMPRegions.getInstance();
        if (plugin == null || plugin.playerIdentityService() == null) {
            throw new IllegalStateException("Player identity service unavailable");
        }
        return plugin.playerIdentityService();
    }
}
