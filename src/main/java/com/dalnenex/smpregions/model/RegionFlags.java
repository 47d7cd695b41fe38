/*
 * Stores region flag values in a key-to-string map that only the constructor fills. withRaw and
 * withState copy that map, change the copy and build a new RegionFlags from it, so the
 * constructor's filtering and normalization apply to every write. getRaw normalizes the requested
 * key the same way, and getState and explicitStateOrNull parse the stored text back into a
 * FlagState.
 */
package com.dalnenex.smpregions.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable flag container keyed by trimmed, lower-cased flag name.
 *
 * Values are kept as trimmed raw strings; values that parse as a
 * {@link FlagState} are stored as that state's key. Typed helpers are
 * provided for reading state flags.
 */
public final class RegionFlags {
    private final LinkedHashMap<String, String> rawValues = new LinkedHashMap<>();

    /**
     * Entries with a null key or value, or a value blank after trimming, are skipped. Keys that
     * normalize alike overwrite each other in the input's iteration order: {"PvP"="a", " pvp
     * "="b"} keeps "b" under "pvp".
     */
    public RegionFlags(Map<String, String> rawValues) {
        if (rawValues == null) {
            return;
        }

        for (Map.Entry<String, String> entry : rawValues.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            String normalizedValue = entry.getValue().trim();
            if (normalizedValue.isEmpty()) {
                continue;
            }

            this.rawValues.put(normalizeKey(entry.getKey()), normalizeValue(normalizedValue));
        }
    }

    public static RegionFlags empty() {
        return new RegionFlags(null);
    }

    public static RegionFlags defaults() {
        return empty();
    }

    public String getRaw(String key) {
        if (key == null) {
            return null;
        }

        return rawValues.get(normalizeKey(key));
    }

    public boolean has(String key) {
        return key != null && rawValues.containsKey(normalizeKey(key));
    }

    public boolean hasExplicit(String key) {
        return has(key);
    }

    /**
     * A null key returns an unchanged copy. A null or blank value removes the key, which is how
     * withState(key, null) clears a flag.
     */
    public RegionFlags withRaw(String key, String value) {
        LinkedHashMap<String, String> copy = new LinkedHashMap<>(rawValues);
        if (key == null) {
            return new RegionFlags(copy);
        }

        String normalizedKey = normalizeKey(key);
        if (value == null || value.trim().isEmpty()) {
            copy.remove(normalizedKey);
            return new RegionFlags(copy);
        }

        copy.put(normalizedKey, normalizeValue(value.trim()));
        return new RegionFlags(copy);
    }

    public FlagState explicitStateOrNull(String key) {
        String rawValue = getRaw(key);
        return rawValue == null ? null : FlagState.fromInput(rawValue);
    }

    /**
     * Falls back both when the key is absent and when FlagState.fromInput rejects the stored text,
     * so a non-state flag read here yields fallback.
     */
    public FlagState getState(String rawKey, FlagState fallback) {
        String rawValue = getRaw(rawKey);
        if (rawValue != null) {
            FlagState state = FlagState.fromInput(rawValue);
            if (state != null) {
                return state;
            }
        }

        return fallback;
    }

    public RegionFlags withState(String key, FlagState state) {
        return withRaw(key, state == null ? null : state.key());
    }

    public Map<String, String> asRawMap() {
        return new LinkedHashMap<>(rawValues);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : rawValues.entrySet()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    private static String normalizeKey(String key) {
        return key.trim().toLowerCase();
    }

    private static String normalizeValue(String value) {
        FlagState state = FlagState.fromInput(value);
        if (state != null) {
            return state.key();
        }

        return value;
    }

}
