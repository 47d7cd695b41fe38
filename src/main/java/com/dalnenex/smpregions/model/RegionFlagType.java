package com.dalnenex.smpregions.model;

/**
 * Value types of region flags.
 */
public enum RegionFlagType {
    /**
     * Only STATE has typed default handling in RegionFlagDefinition.
     */
    STATE,
    STRING,
    INTEGER,
    DOUBLE,
    LOCATION,
    BOOLEAN,
    STRING_SET,
    MATERIAL_SET,
    ENTITY_TYPE_SET,
    GAMEMODE,
    WEATHER
}
