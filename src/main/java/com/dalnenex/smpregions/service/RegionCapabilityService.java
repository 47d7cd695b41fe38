/*
 * Decides whether a command sender may run a region management action on a given region.
 * Non-player senders and players holding the admin node pass outright; other players are classed
 * as owner, member or neither of the region through the association resolver. An explicitly set
 * permission node built from the action key and that class ('owner', 'member' or 'other') wins in
 * either direction; otherwise owners and members fall back to their configured role capabilities,
 * and unassociated players are refused.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.config.DomainAccessSettings;
import com.dalnenex.smpregions.model.RegionDefinition;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RegionCapabilityService {
    /**
     * Each constant maps to a fixed key in actionKey, used both in permission node names and in
     * role capability lookups.
     */
    public enum Action {
        INFO,
        FLAG,
        OWNER_ADD,
        OWNER_REMOVE,
        MEMBER_ADD,
        MEMBER_REMOVE,
        PARENT,
        PRIORITY,
        DELETE,
        REDEFINE,
        SELECT,
        TELEPORT
    }

    private final SMPRegions plugin;
    private final RegionAssociationResolver associationResolver;
    private final RegionManager regionManager;
    private final DomainAccessSettings domainAccessSettings;

    public RegionCapabilityService(
            SMPRegions plugin,
            RegionAssociationResolver associationResolver,
            RegionManager regionManager,
            DomainAccessSettings domainAccessSettings
    ) {
        this.plugin = plugin;
        this.associationResolver = associationResolver;
        this.regionManager = regionManager;
        if (domainAccessSettings == null) {
            throw new IllegalArgumentException("domainAccessSettings cannot be null");
        }

        this.domainAccessSettings = domainAccessSettings;
    }

    /**
     * A null region refuses ordinary players, but non-player senders and admins still pass, since
     * they are checked first.
     */
    public boolean may(CommandSender sender, Action action, RegionDefinition region) {
        if (sender == null || action == null) {
            return false;
        }

        // Non-player senders are always allowed
        if (!(sender instanceof Player)) {
            return true;
        }

        // Global admin bypass
        if (sender.hasPermission("smpregions.admin")) {
            return true;
        }

        if (region == null) {
            return false;
        }

        Player player = (Player) sender;

        // The association is resolved against the manager's full region map rather than the single
        // region alone.
        RegionAssociationResolver.Association association =
                associationResolver.resolve(
                        region,
                        regionManager.regionsByKey(),
                        player.getUniqueId()
                );

        String actionKey = actionKey(action);

        // OWNER logic
        if (association == RegionAssociationResolver.Association.OWNER) {
            return associationCapability(sender, actionKey, true);
        }

        // MEMBER logic
        if (association == RegionAssociationResolver.Association.MEMBER) {
            return associationCapability(sender, actionKey, false);
        }

        // Unassociated players need an explicit permission
        String permission = "smpregions.region." + actionKey + ".other";
        Boolean override = explicitPermissionOverride(sender, permission);
        if (override != null) {
            return override;
        }

        return false;
    }

    /**
     * Returns null when the node is not explicitly set, so defaults can apply; isPermissionSet
     * separates an explicit false from an unset node.
     */
    private Boolean explicitPermissionOverride(CommandSender sender, String permission) {
        if (sender == null || permission == null) {
            return null;
        }

        if (sender.isPermissionSet(permission)) {
            return sender.hasPermission(permission);
        }

        return null;
    }

    /**
     * For example a member asking FLAG checks smpregions.region.flag.member, and if it is unset
     * the result comes from members().allowsCapability("flag").
     */
    private boolean associationCapability(CommandSender sender,
                                          String actionKey,
                                          boolean ownerAssociation) {
        String permission = "smpregions.region." + actionKey + "."
            + (ownerAssociation ? "owner" : "member");

        Boolean override = explicitPermissionOverride(sender, permission);
        if (override != null) {
            return override;
        }

        return ownerAssociation
            ? domainAccessSettings.owners().allowsCapability(actionKey)
            : domainAccessSettings.members().allowsCapability(actionKey);
    }

    /**
     * Any Action constant added without a case here throws IllegalArgumentException.
     */
    private String actionKey(Action action) {
        switch (action) {
            case INFO:
                return "info";
            case FLAG:
                return "flag";
            case OWNER_ADD:
                return "addowner";
            case OWNER_REMOVE:
                return "removeowner";
            case MEMBER_ADD:
                return "addmember";
            case MEMBER_REMOVE:
                return "removemember";
            case PARENT:
                return "parent";
            case PRIORITY:
                return "priority";
            case DELETE:
                return "delete";
            case REDEFINE:
                return "redefine";
            case SELECT:
                return "select";
            case TELEPORT:
                return "teleport";
            default:
                throw new IllegalArgumentException("Unknown action: " + action);
        }
    }
}
