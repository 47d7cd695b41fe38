/*
 * Identifies a player acting on a region by UUID, with an optional last known name kept for
 * display and name matching. Equality and hashing use only the UUID. Two references with different
 * names but the same UUID are therefore equal and collapse into one entry in sets or map keys.
 */
package com.dalnenex.smpregions.model;

import java.util.Locale;
import java.util.UUID;

public final class RegionActorRef {
    private final UUID uuid;
    private final String lastKnownName;
    private final String normalizedName;

    /**
     * A null UUID throws. The name is trimmed, and a blank name becomes null. The lowercase lookup
     * name comes from the trimmed name.
     */
    public RegionActorRef(final UUID uuid, final String lastKnownName) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid");
        }
        this.uuid = uuid;
        this.lastKnownName = normalizeName(lastKnownName);
        this.normalizedName = normalizeLookupName(this.lastKnownName);
    }

    public UUID uuid() {
        return this.uuid;
    }

    public String lastKnownName() {
        return this.lastKnownName;
    }

    public String normalizedName() {
        return this.normalizedName;
    }

    public boolean matches(final UUID playerId) {
        // Null-safe, so a null id simply does not match.
        return playerId != null && this.uuid.equals(playerId);
    }

    public boolean matchesName(final String playerName) {
        // Normalizes the argument the same way the stored name was, so "STEVE " matches a
        // reference named "steve". A reference with no name never matches, and a null or blank
        // argument never matches either.
        return this.normalizedName != null && this.normalizedName.equals(normalizeLookupName(playerName));
    }

    public String displayName() {
        // Falls back to the UUID string when no name is known.
        return this.lastKnownName != null ? this.lastKnownName : this.uuid.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RegionActorRef)) {
            return false;
        }
        final RegionActorRef that = (RegionActorRef) other;
        return this.uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return this.uuid.hashCode();
    }

    private static String normalizeName(final String playerName) {
        if (playerName == null) {
            return null;
        }
        final String normalized = playerName.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    private static String normalizeLookupName(final String playerName) {
        if (playerName == null) {
            return null;
        }
        final String normalized = playerName.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }
}
