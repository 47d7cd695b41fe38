/*
 * Turns raw time values into the range 0 to 23999 and checks them against two fixed windows that
 * gate natural monster and animal spawning.
 */
package com.dalnenex.smpregions.service;

import java.util.OptionalLong;

public final class TimeLockPolicy {

    private TimeLockPolicy() {
    }

    /**
     * Null, blank or non-numeric text gives an empty result; numbers are trimmed, parsed and
     * wrapped, so "24500" yields 500 and "-1" yields 23999.
     */
    public static OptionalLong parseTime(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return OptionalLong.empty();
        }

        try {
            return OptionalLong.of(normalizeTime(Long.parseLong(raw.trim())));
        } catch (NumberFormatException ignored) {
            return OptionalLong.empty();
        }
    }

    public static long normalizeTime(long raw) {
        return Math.floorMod(raw, 24000L);
    }

    public static boolean allowsNaturalMonsterSpawn(long time) {
        long normalized = normalizeTime(time);
        return normalized >= 13000L && normalized < 23000L;
    }

    public static boolean allowsNaturalAnimalSpawn(long time) {
        long normalized = normalizeTime(time);
        return normalized >= 0L && normalized < 12000L;
    }
}
