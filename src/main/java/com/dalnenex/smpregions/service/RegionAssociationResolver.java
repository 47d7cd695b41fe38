/*
 * Classifies a player's relation to a region as OWNER, MEMBER or NON_MEMBER, by UUID or by name.
 * It walks up the region's parent chain, so rights held on a parent also apply to its children.
 * The whole chain is checked for ownership before any membership check. Parent keys are looked up
 * in regionsByKey; a key missing from the map ends the walk. The walk also stops after 64 regions,
 * so a parent cycle cannot loop forever.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.RegionDefinition;

import java.util.Map;
import java.util.UUID;

public final class RegionAssociationResolver {
    public enum Association {
        OWNER,
        MEMBER,
        NON_MEMBER
    }

    /**
     * Counts the starting region, so at most 64 regions are checked: depth runs from 0 to 63.
     */
    private static final int MAX_PARENT_DEPTH = 64;

    public Association resolve(RegionDefinition region, Map<String, RegionDefinition> regionsByKey, UUID playerId) {
        if (region == null || playerId == null) {
            return Association.NON_MEMBER;
        }
        // Ownership anywhere up the chain wins, even if the player is only a member of a nearer
        // region.
        if (matchesOwner(region, regionsByKey, playerId, null)) {
            return Association.OWNER;
        }
        if (matchesMember(region, regionsByKey, playerId, null)) {
            return Association.MEMBER;
        }
        return Association.NON_MEMBER;
    }

    public Association resolve(RegionDefinition region, Map<String, RegionDefinition> regionsByKey, String playerName) {
        // A blank or whitespace-only name is always NON_MEMBER.
        if (region == null || playerName == null || playerName.trim().isEmpty()) {
            return Association.NON_MEMBER;
        }
        if (matchesOwner(region, regionsByKey, null, playerName)) {
            return Association.OWNER;
        }
        if (matchesMember(region, regionsByKey, null, playerName)) {
            return Association.MEMBER;
        }
        return Association.NON_MEMBER;
    }

    private boolean matchesOwner(RegionDefinition region,
                                 Map<String, RegionDefinition> regionsByKey,
                                 UUID playerId,
                                 String playerName) {
        // A null map returns false without checking even the region itself.
        if (region == null || regionsByKey == null) {
            return false;
        }

        int depth = 0;
        RegionDefinition current = region;
        // For a region with a parent and a grandparent, the loop runs three times and then stops
        // when the grandparent has no parentKey.
        while (current != null && depth++ < MAX_PARENT_DEPTH) {
            if (playerId != null && current.domains().isOwner(playerId)) {
                return true;
            }
            if (playerName != null && current.domains().isOwnerName(playerName)) {
                return true;
            }

            String parentKey = current.parentKey();
            current = parentKey == null ? null : regionsByKey.get(parentKey);
        }
        return false;
    }

    private boolean matchesMember(RegionDefinition region,
                                  Map<String, RegionDefinition> regionsByKey,
                                  UUID playerId,
                                  String playerName) {
        if (region == null || regionsByKey == null) {
            return false;
        }

        int depth = 0;
        RegionDefinition current = region;
        while (current != null && depth++ < MAX_PARENT_DEPTH) {
            // Owners also count as members here, so this check alone accepts anyone matchesOwner
            // would.
            if (playerId != null
                && (current.domains().isOwner(playerId) || current.domains().isMember(playerId))) {
                return true;
            }
            if (playerName != null
                && (current.domains().isOwnerName(playerName) || current.domains().isMemberName(playerName))) {
                return true;
            }

            String parentKey = current.parentKey();
            current = parentKey == null ? null : regionsByKey.get(parentKey);
        }
        return false;
    }
}
