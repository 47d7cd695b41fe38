package com.dalnenex.smpregions.service;

import java.util.OptionalDouble;

/**
 * Shared parsing for double flag values, so the command and the region manager accept the same
 * input.
 */
public final class RegionFlagValueParser {
    private RegionFlagValueParser() {
    }

    /**
     * NaN and the infinities are refused, because they cannot be compared or stored back as a
     * number.
     */
    public static OptionalDouble finiteDouble(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return OptionalDouble.empty();
        }
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
        } catch (NumberFormatException invalid) {
            return OptionalDouble.empty();
        }
    }
}
