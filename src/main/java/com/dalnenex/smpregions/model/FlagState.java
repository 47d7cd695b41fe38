/*
 * Two-valued region flag setting, each value carrying its lowercase key.
 */
package com.dalnenex.smpregions.model;

public enum FlagState {
    ALLOW("allow"),
    DENY("deny");

    private final String key;

    FlagState(final String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    /**
     * Trims and lowercases the input before matching. For example, " Yes " becomes "yes", which
     * gives ALLOW, and "FALSE" gives DENY. Null or any unrecognised word returns null rather than
     * a default.
     */
    public static FlagState fromInput(final String input) {
        if (input == null) {
            return null;
        }
        final String normalized = input.trim().toLowerCase();
        if ("allow".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized)) {
            return ALLOW;
        }
        if ("deny".equals(normalized) || "false".equals(normalized) || "no".equals(normalized)) {
            return DENY;
        }
        return null;
    }
}
