/*
 * Immutable player identity: a required UUID plus an optional last known name. The name also has a
 * lowercase form used for lookups.
 */
package com.dalnenex.smpregions.model;

import java.util.Locale;
import java.util.UUID;

public final class PlayerIdentity {
    private final UUID uuid;
    private final String lastKnownName;
    private final String normalizedName;

    /**
     * A null UUID throws. The name is trimmed, and a blank name is stored as null. The lookup name
     * is derived from the stored name, so "  Steve " becomes "Steve" and "steve".
     */
    public PlayerIdentity(final UUID uuid, final String lastKnownName) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid");
        }
        this.uuid = uuid;
        this.lastKnownName = normalizeName(lastKnownName);
        this.normalizedName = normalizeLookupName(this.lastKnownName);
    }

    /**
     * Builds a new instance with the same UUID, so the name goes through the same normalization.
     */
    public PlayerIdentity withName(final String playerName) {
        return new PlayerIdentity(this.uuid, playerName);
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

    public String displayName() {
        // Falls back to the UUID string when no name is known.
        return this.lastKnownName != null ? this.lastKnownName : this.uuid.toString();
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
        // Locale.ROOT keeps case folding the same whatever the server's default locale is.
        final String normalized = playerName.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }
}
