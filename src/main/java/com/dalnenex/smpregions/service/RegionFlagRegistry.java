/*
 * Holds the known region flag definitions, keyed by a trimmed, lower-cased form of the flag name,
 * so lookups ignore case and surrounding spaces. Registration is first-wins and idempotent: a
 * repeat with the same type, description and default returns the stored definition, and any
 * difference throws.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.RegionFlagDefinition;
import com.dalnenex.smpregions.model.RegionFlagType;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionFlagRegistry {
    private final ConcurrentHashMap<String, RegionFlagDefinition> definitions = new ConcurrentHashMap<>();

    public RegionFlagDefinition register(RegionFlagDefinition definition) {
        if (definition == null) {
            throw new IllegalArgumentException("definition");
        }
        // The definition is rebuilt so the stored copy carries the normalized key; example: " PvP
        // " is stored as pvp.
        String normalizedKey = normalizeKey(definition.getKey());
        RegionFlagDefinition normalizedDefinition = new RegionFlagDefinition(
                normalizedKey,
                definition.getType(),
                definition.getDescription(),
                definition.getDefaultRawValue()
        );
        // putIfAbsent makes concurrent registrations of one key agree on a single stored
        // definition.
        RegionFlagDefinition existing = this.definitions.putIfAbsent(normalizedKey, normalizedDefinition);
        if (existing == null) {
            return normalizedDefinition;
        }
        if (!isCompatible(existing, normalizedDefinition)) {
            throw new IllegalStateException("Flag already registered with different definition: " + normalizedKey);
        }
        return existing;
    }

    public RegionFlagDefinition register(String key, RegionFlagType type, String description, String defaultRawValue) {
        return register(new RegionFlagDefinition(key, type, description, defaultRawValue));
    }

    public RegionFlagDefinition registerStateFlag(String key, String description) {
        return register(key, RegionFlagType.STATE, description, null);
    }

    /**
     * A null key yields null, but a blank key throws from normalizeKey.
     */
    public RegionFlagDefinition get(String key) {
        if (key == null) {
            return null;
        }
        return this.definitions.get(normalizeKey(key));
    }

    public boolean contains(String key) {
        return key != null && this.definitions.containsKey(normalizeKey(key));
    }

    public Map<String, RegionFlagDefinition> getAll() {
        // Returns a read-only copy sorted by key, so later registrations do not appear in it.
        return Collections.unmodifiableMap(new TreeMap<String, RegionFlagDefinition>(this.definitions));
    }

    public void requireKnown(String key) {
        if (!contains(key)) {
            throw new IllegalArgumentException("Unknown region flag: " + key);
        }
    }

    /**
     * Keys are not compared because both sides already share the normalized key.
     */
    private boolean isCompatible(RegionFlagDefinition left, RegionFlagDefinition right) {
        return left.getType() == right.getType()
                && Objects.equals(left.getDescription(), right.getDescription())
                && Objects.equals(left.getDefaultRawValue(), right.getDefaultRawValue());
    }

    private String normalizeKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }
        // toLowerCase without a locale follows the JVM default locale.
        String normalized = key.trim().toLowerCase();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("key");
        }
        return normalized;
    }
}
