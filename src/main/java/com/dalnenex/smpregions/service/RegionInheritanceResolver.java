/*
 * Answers questions about region inheritance using only the data passed in: the parent chain, flag
 * values, owners and members, and whether a parent change is allowed. Parents are found by looking
 * up parentKey in the regionsByKey map. A region's owners and members are merged across its whole
 * chain. A flag is resolved first across priority groups of the applicable regions, then up each
 * region's parents. Looping chains are handled by visited-key sets in lineage and
 * validateParentAssignment, and by a hop cap in the per-region flag lookup.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionActorRef;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionFlagDefinition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RegionInheritanceResolver {

    /**
     * Cap on regions visited in resolveRegionRawFlag, so a looping parent chain ends after 64
     * steps instead of spinning forever.
     */
    private static final int MAX_PARENT_DEPTH = 64;

    /**
     * Returns the region first, then its parents in order. It stops at a null parent key, at a key
     * missing from the map, or when a key repeats. For example, a chain A→B→A yields [A, B].
     */
    public List<RegionDefinition> lineage(RegionDefinition region, Map<String, RegionDefinition> regionsByKey) {
        List<RegionDefinition> lineage = new ArrayList<>();
        if (region == null) {
            return lineage;
        }

        Set<String> visited = new LinkedHashSet<>();
        RegionDefinition current = region;
        while (current != null && visited.add(current.key())) {
            lineage.add(current);
            if (current.parentKey() == null) {
                break;
            }
            current = regionsByKey.get(current.parentKey());
        }
        return lineage;
    }

    public String resolveRawFlag(List<RegionDefinition> applicableRegions,
                                 Map<String, RegionDefinition> regionsByKey,
                                 RegionFlagRegistry registry,
                                 String flagKey) {
        // Returns null for missing input and for flag keys the registry does not know.
        if (applicableRegions == null || applicableRegions.isEmpty() || flagKey == null) {
            return null;
        }

        RegionFlagDefinition definition = registry.get(flagKey);
        if (definition == null) {
            return null;
        }

        // Regions are grouped by equal priority; within a group a DENY state wins over ALLOW
        int index = 0;
        // Groups are runs of adjacent regions with equal priority, so the caller must pass the
        // list with equal priorities next to each other. Earlier groups are checked first.
        while (index < applicableRegions.size()) {
            int currentPriority = applicableRegions.get(index).priority();
            String priorityMatchedState = null;

            while (index < applicableRegions.size() && applicableRegions.get(index).priority() == currentPriority) {
                RegionDefinition contextRegion = applicableRegions.get(index);
                // A region with no value of its own may inherit one from its parents.
                String explicitValue = resolveRegionRawFlag(contextRegion, regionsByKey, flagKey);
                if (explicitValue != null) {
                    // Non-state flags return the first explicit value in list order, with no
                    // deny-over-allow rule.
                    if (!definition.isState()) {
                        return explicitValue;
                    }

                    // A value that parses to neither ALLOW nor DENY is ignored, as if unset.
                    FlagState candidate = FlagState.fromInput(explicitValue);
                    if (candidate == FlagState.DENY) {
                        return candidate.key();
                    }
                    if (candidate == FlagState.ALLOW) {
                        priorityMatchedState = candidate.key();
                    }
                }
                index++;
            }

            // For example, a priority-10 group holding [allow, deny] returns deny, and [allow,
            // unset] returns allow. If every region in the group is unset, the search moves on to
            // the next lower group.
            if (priorityMatchedState != null) {
                return priorityMatchedState;
            }
        }

        return null;
    }

    public FlagState resolveState(List<RegionDefinition> applicableRegions,
                                  Map<String, RegionDefinition> regionsByKey,
                                  RegionFlagRegistry registry,
                                  String flagKey) {
        String raw = resolveRawFlag(applicableRegions, regionsByKey, registry, flagKey);
        return raw == null ? null : FlagState.fromInput(raw);
    }

    /**
     * Owners are collected across the whole lineage, so an owner of a parent region counts as an
     * owner of the child.
     */
    public boolean isOwner(RegionDefinition region,
                           Map<String, RegionDefinition> regionsByKey,
                           UUID playerId) {
        if (region == null || playerId == null) {
            return false;
        }
        for (RegionActorRef owner : collectOwners(region, regionsByKey)) {
            if (owner.matches(playerId)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMember(RegionDefinition region,
                            Map<String, RegionDefinition> regionsByKey,
                            UUID playerId) {
        if (region == null || playerId == null) {
            return false;
        }
        for (RegionActorRef member : collectMembers(region, regionsByKey)) {
            if (member.matches(playerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Name variant: blank or null names never match.
     */
    public boolean isOwner(RegionDefinition region,
                           Map<String, RegionDefinition> regionsByKey,
                           String playerName) {
        if (region == null || playerName == null || playerName.trim().isEmpty()) {
            return false;
        }
        for (RegionActorRef owner : collectOwners(region, regionsByKey)) {
            if (owner.matchesName(playerName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMember(RegionDefinition region,
                            Map<String, RegionDefinition> regionsByKey,
                            String playerName) {
        if (region == null || playerName == null || playerName.trim().isEmpty()) {
            return false;
        }
        for (RegionActorRef member : collectMembers(region, regionsByKey)) {
            if (member.matchesName(playerName)) {
                return true;
            }
        }
        return false;
    }

    public Set<RegionActorRef> collectOwners(RegionDefinition region, Map<String, RegionDefinition> regionsByKey) {
        // A LinkedHashSet drops duplicates, as defined by RegionActorRef equality, and keeps
        // child-first order.
        Set<RegionActorRef> owners = new LinkedHashSet<>();
        for (RegionDefinition current : lineage(region, regionsByKey)) {
            owners.addAll(current.domains().owners());
        }
        return owners;
    }

    /**
     * Owners are added as members too, so anyone isOwner matches by the same UUID or name also
     * passes isMember.
     */
    public Set<RegionActorRef> collectMembers(RegionDefinition region, Map<String, RegionDefinition> regionsByKey) {
        Set<RegionActorRef> members = new LinkedHashSet<>();
        for (RegionDefinition current : lineage(region, regionsByKey)) {
            members.addAll(current.domains().members());
            members.addAll(current.domains().owners());
        }
        return members;
    }

    /**
     * Throws IllegalArgumentException for a null child and IllegalStateException for each rule
     * broken. A blank parent name clears the parent and is always accepted.
     */
    public void validateParentAssignment(RegionDefinition child,
                                         String nextParentName,
                                         Map<String, RegionDefinition> regionsByKey) {
        if (child == null) {
            throw new IllegalArgumentException("child");
        }
        if (nextParentName == null || nextParentName.trim().isEmpty()) {
            return;
        }

        if (child.isGlobal()) {
            throw new IllegalStateException("Global region cannot have parent");
        }

        if (child.name().equalsIgnoreCase(nextParentName)) {
            throw new IllegalStateException("Region cannot parent itself");
        }

        // The parent is looked up only in the child's own world, by a key built from the world
        // name and the parent name.
        RegionDefinition parent = regionsByKey.get(RegionDefinition.key(child.bounds().worldName(), nextParentName));
        if (parent == null) {
            throw new IllegalStateException("Parent region not found: " + nextParentName);
        }

        if (parent.isGlobal()) {
            throw new IllegalStateException("Global region cannot be parent");
        }

        // Walk up from the new parent; reaching the child or revisiting a region means a cycle
        Set<String> visited = new LinkedHashSet<>();
        RegionDefinition current = parent;
        // For example, when setting A's parent to C where C→B→A already holds, the walk visits C,
        // then B, then A. A equals the child, so the change is rejected.
        while (current != null && visited.add(current.key())) {
            if (current.key().equals(child.key())) {
                throw new IllegalStateException("Parent assignment creates cycle");
            }
            if (current.parentKey() == null) {
                return;
            }
            current = regionsByKey.get(current.parentKey());
        }

        // The loop ends with a non-null current only when a key repeated, meaning the chain above
        // the new parent already loops. Ending on a missing parent key leaves current null, and
        // that is accepted.
        if (current != null) {
            throw new IllegalStateException("Parent assignment creates cycle");
        }
    }

    private String resolveRegionRawFlag(RegionDefinition region,
                                        Map<String, RegionDefinition> regionsByKey,
                                        String flagKey) {
        if (region == null || regionsByKey == null || flagKey == null) {
            return null;
        }

        int depth = 0;
        RegionDefinition current = region;
        // The post-increment lets at most 64 regions be checked before the walk gives up and
        // returns null.
        while (current != null && depth++ < MAX_PARENT_DEPTH) {
            String raw = current.flags().getRaw(flagKey);
            if (raw != null) {
                return raw;
            }

            if (current.parentKey() == null) {
                break;
            }
            current = regionsByKey.get(current.parentKey());
        }
        return null;
    }
}
