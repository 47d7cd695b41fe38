/*
 * Keeps a region's owners and members as two UUID-keyed maps, plus a name index for each that is
 * built from the same map in the constructor, so UUID and name lookups agree. Queries read these
 * maps directly. Each with/without method copies one map, changes the copy and passes both sets to
 * the constructor again, so the receiver is left as it was. The two sets are independent: changing
 * owners passes the member set through untouched, and the reverse.
 */
package com.dalnenex.smpregions.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Owner/member domain model for a region.
 *
 * Actors are keyed by UUID, with an additional index by normalized player name
 * for name-based lookups. Instances are immutable; the public accessors return
 * unmodifiable copies.
 */
public final class RegionDomains {
    /**
     * Insertion-ordered, so owners() and ownerIds() list actors in the order their UUID first
     * appeared; a later ref with the same UUID replaces the stored one without moving it.
     */
    private final LinkedHashMap<UUID, RegionActorRef> ownersByUuid;
    private final LinkedHashMap<UUID, RegionActorRef> membersByUuid;
    /**
     * Maps a normalized name to the UUID carrying it. Actors whose normalizedName() is null are
     * left out and can only be found by UUID; if two actors share a name, the one later in
     * iteration order wins.
     */
    private final LinkedHashMap<String, UUID> ownerNameIndex;
    private final LinkedHashMap<String, UUID> memberNameIndex;

    /**
     * Null sets and null elements are dropped rather than rejected. The name indexes must be built
     * after the UUID maps because they read from them. Example: owners A(uuid1) then B(uuid1)
     * collapse to one entry for uuid1 holding B, and only B's name reaches the index.
     */
    public RegionDomains(Set<RegionActorRef> owners, Set<RegionActorRef> members) {
        this.ownersByUuid = normalizeActors(owners);
        this.membersByUuid = normalizeActors(members);
        this.ownerNameIndex = buildNameIndex(ownersByUuid);
        this.memberNameIndex = buildNameIndex(membersByUuid);
    }

    public static RegionDomains empty() {
        return new RegionDomains(Collections.<RegionActorRef>emptySet(), Collections.<RegionActorRef>emptySet());
    }

    public Set<RegionActorRef> owners() {
        // Builds a fresh unmodifiable copy on every call, so callers never reach the internal map.
        return Collections.unmodifiableSet(new LinkedHashSet<>(ownersByUuid.values()));
    }

    public Set<RegionActorRef> members() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(membersByUuid.values()));
    }

    /**
     * A null id answers false instead of throwing; the name checks do the same for null or blank
     * names.
     */
    public boolean isOwner(UUID playerId) {
        return playerId != null && ownersByUuid.containsKey(playerId);
    }

    /**
     * The argument is trimmed and lower-cased with Locale.ROOT before lookup, so " Steve " finds
     * an index key "steve".
     */
    public boolean isOwnerName(String playerName) {
        String normalizedName = normalizeName(playerName);
        return normalizedName != null && ownerNameIndex.containsKey(normalizedName);
    }

    public boolean isMember(UUID playerId) {
        return playerId != null && membersByUuid.containsKey(playerId);
    }

    public boolean isMemberName(String playerName) {
        String normalizedName = normalizeName(playerName);
        return normalizedName != null && memberNameIndex.containsKey(normalizedName);
    }

    public boolean isOwnerOrMember(UUID playerId) {
        return isOwner(playerId) || isMember(playerId);
    }

    public boolean isOwnerOrMemberName(String playerName) {
        return isOwnerName(playerName) || isMemberName(playerName);
    }

    /**
     * An existing owner UUID keeps its position and gets the new ref; a new UUID is appended.
     * Members are passed through, so one UUID can be both owner and member.
     */
    public RegionDomains withOwner(RegionActorRef actorRef) {
        if (actorRef == null) {
            throw new IllegalArgumentException("actorRef");
        }

        LinkedHashMap<UUID, RegionActorRef> nextOwners = new LinkedHashMap<>(ownersByUuid);
        nextOwners.put(actorRef.uuid(), actorRef);
        return new RegionDomains(new LinkedHashSet<>(nextOwners.values()), members());
    }

    public RegionDomains withoutOwner(UUID playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId");
        }

        LinkedHashMap<UUID, RegionActorRef> nextOwners = new LinkedHashMap<>(ownersByUuid);
        nextOwners.remove(playerId);
        return new RegionDomains(new LinkedHashSet<>(nextOwners.values()), members());
    }

    /**
     * Null or blank names throw, but a well-formed name that matches no owner returns this rather
     * than a copy.
     */
    public RegionDomains withoutOwnerName(String playerName) {
        String normalizedName = normalizeName(playerName);
        if (normalizedName == null) {
            throw new IllegalArgumentException("playerName");
        }

        UUID ownerId = ownerNameIndex.get(normalizedName);
        return ownerId == null ? this : withoutOwner(ownerId);
    }

    public RegionDomains withMember(RegionActorRef actorRef) {
        if (actorRef == null) {
            throw new IllegalArgumentException("actorRef");
        }

        LinkedHashMap<UUID, RegionActorRef> nextMembers = new LinkedHashMap<>(membersByUuid);
        nextMembers.put(actorRef.uuid(), actorRef);
        return new RegionDomains(owners(), new LinkedHashSet<>(nextMembers.values()));
    }

    public RegionDomains withoutMember(UUID playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId");
        }

        LinkedHashMap<UUID, RegionActorRef> nextMembers = new LinkedHashMap<>(membersByUuid);
        nextMembers.remove(playerId);
        return new RegionDomains(owners(), new LinkedHashSet<>(nextMembers.values()));
    }

    public RegionDomains withoutMemberName(String playerName) {
        String normalizedName = normalizeName(playerName);
        if (normalizedName == null) {
            throw new IllegalArgumentException("playerName");
        }

        UUID memberId = memberNameIndex.get(normalizedName);
        return memberId == null ? this : withoutMember(memberId);
    }

    public boolean hasOwner(UUID playerId) {
        return isOwner(playerId);
    }

    public boolean hasMember(UUID playerId) {
        return isMember(playerId);
    }

    public boolean hasOwnerName(String playerName) {
        return isOwnerName(playerName);
    }

    public boolean hasMemberName(String playerName) {
        return isMemberName(playerName);
    }

    public boolean isEmpty() {
        return ownersByUuid.isEmpty() && membersByUuid.isEmpty();
    }

    /**
     * Each id is the UUID string lower-cased with Locale.ROOT, in insertion order, in an
     * unmodifiable set rebuilt on each call.
     */
    public Set<String> ownerIds() {
        return asIdSet(ownersByUuid);
    }

    public Set<String> memberIds() {
        return asIdSet(membersByUuid);
    }

    /**
     * Wraps the UUID in a ref with a null name and delegates, so an existing owner with that UUID
     * is replaced in place by the nameless ref.
     */
    public RegionDomains withOwner(UUID playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId");
        }
        return withOwner(new RegionActorRef(playerId, null));
    }

    public RegionDomains withMember(UUID playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId");
        }
        return withMember(new RegionActorRef(playerId, null));
    }

    private static LinkedHashMap<UUID, RegionActorRef> normalizeActors(Set<RegionActorRef> actors) {
        LinkedHashMap<UUID, RegionActorRef> normalized = new LinkedHashMap<>();
        if (actors == null) {
            return normalized;
        }

        for (RegionActorRef actor : actors) {
            if (actor == null) {
                continue;
            }

            normalized.put(actor.uuid(), actor);
        }

        return normalized;
    }

    private static LinkedHashMap<String, UUID> buildNameIndex(LinkedHashMap<UUID, RegionActorRef> actorsByUuid) {
        LinkedHashMap<String, UUID> index = new LinkedHashMap<>();
        for (RegionActorRef actor : actorsByUuid.values()) {
            if (actor.normalizedName() != null) {
                index.put(actor.normalizedName(), actor.uuid());
            }
        }

        return index;
    }

    private static Set<String> asIdSet(LinkedHashMap<UUID, RegionActorRef> actorsByUuid) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (UUID uuid : actorsByUuid.keySet()) {
            ids.add(uuid.toString().toLowerCase(Locale.ROOT));
        }

        return Collections.unmodifiableSet(ids);
    }

    /**
     * Null, empty and whitespace-only input all become null, which the name queries read as no
     * match and the name removals reject with IllegalArgumentException.
     */
    private static String normalizeName(String playerName) {
        if (playerName == null) {
            return null;
        }

        String normalized = playerName.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }
}
