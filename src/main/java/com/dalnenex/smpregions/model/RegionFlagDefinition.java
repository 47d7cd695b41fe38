/*
 * Describes one region flag: a key stored trimmed and lower-cased with the default locale, a
 * RegionFlagType, a required description and an optional raw default string. The constructor
 * rejects a blank key or a null type or description, and STATE flags can turn their default into a
 * FlagState.
 */
package com.dalnenex.smpregions.model;

public final class RegionFlagDefinition {
    private final String key;
    private final RegionFlagType type;
    private final String description;
    private final String defaultRawValue;

    public RegionFlagDefinition(String key, RegionFlagType type, String description, String defaultRawValue) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("key");
        }
        if (type == null) {
            throw new IllegalArgumentException("type");
        }
        if (description == null) {
            throw new IllegalArgumentException("description");
        }

        this.key = key.trim().toLowerCase();
        this.type = type;
        this.description = description;
        this.defaultRawValue = defaultRawValue;
    }

    public String getKey() {
        return key;
    }

    public RegionFlagType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultRawValue() {
        return defaultRawValue;
    }

    public boolean isState() {
        return type == RegionFlagType.STATE;
    }

    public boolean hasDefault() {
        return defaultRawValue != null;
    }

    /**
     * Null when no default is set or the type is not STATE; otherwise whatever FlagState.fromInput
     * makes of the raw default, which the constructor never checks.
     */
    public FlagState defaultStateOrNull() {
        if (defaultRawValue == null || !isState()) {
            return null;
        }

        return FlagState.fromInput(defaultRawValue);
    }
}
