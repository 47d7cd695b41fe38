/*
 * Immutable region definition. The constructor validates its inputs and normalizes them. Global
 * bounds force the name "__global__" and priority -9999, and drop any parent. The lookup key and
 * parent key are built from the bounds' world name, lowercased. Every with* method rebuilds
 * through the constructor, so changed copies get the same validation and normalization. A reset
 * period of 0 minutes disables automatic resets; otherwise the next reset time is kept or computed
 * from now.
 */
package com.dalnenex.smpregions.model;

public final class RegionDefinition {
    public static final String GLOBAL_NAME = "__global__";
    public static final int GLOBAL_PRIORITY = -9999;

    private final String name;
    private final String key;
    private final boolean enabled;
    private final int priority;
    private final int resetEveryMinutes;
    private final long nextResetAtMillis;
    private final RegionBounds bounds;
    private final RegionFlags flags;
    private final String parentName;
    private final String parentKey;
    private final RegionDomains domains;

    public RegionDefinition(
            final String name,
            final boolean enabled,
            final int priority,
            final int resetEveryMinutes,
            final long nextResetAtMillis,
            final RegionBounds bounds,
            final RegionFlags flags,
            final String parentName,
            final RegionDomains domains
    ) {
        // The name must be non-blank even for global bounds, where it is then replaced.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name");
        }
        if (bounds == null) {
            throw new IllegalArgumentException("bounds");
        }
        if (flags == null) {
            throw new IllegalArgumentException("flags");
        }
        if (domains == null) {
            throw new IllegalArgumentException("domains");
        }
        // Zero is allowed and means automatic resets are off.
        if (resetEveryMinutes < 0) {
            throw new IllegalArgumentException("resetEveryMinutes");
        }

        // The name is normalized before the key is built, so global regions get a key ending in
        // ":__global__".
        this.name = normalizeName(name, bounds);
        // Lowercases both parts. Example: world "World" and name "Spawn" give "world:spawn", so
        // names differing only in case share a key.
        this.key = key(bounds.worldName(), this.name);
        this.enabled = enabled;
        // Any priority passed for global bounds is ignored.
        this.priority = bounds.isGlobal() ? GLOBAL_PRIORITY : priority;
        this.resetEveryMinutes = resetEveryMinutes;
        // With resets off, the time is forced to 0. With resets on, a stored time of 0 or less
        // means none is scheduled, so one is computed. Example: 30 minutes gives now + 1,800,000
        // ms.
        if (resetEveryMinutes == 0) {
            this.nextResetAtMillis = 0L;
        } else if (nextResetAtMillis <= 0L) {
            // The cast to long comes before the multiplication, which keeps large minute counts
            // from overflowing int arithmetic.
            this.nextResetAtMillis = System.currentTimeMillis() + (long) resetEveryMinutes * 60L * 1000L;
        } else {
            this.nextResetAtMillis = nextResetAtMillis;
        }
        this.bounds = bounds;
        this.flags = flags;
        this.parentName = normalizeParentName(parentName, bounds);
        // The parent key uses this region's own world name.
        this.parentKey = this.parentName == null ? null : key(bounds.worldName(), this.parentName);
        this.domains = domains;
    }

    /**
     * Both arguments must be non-null. Lowercasing uses the default locale.
     */
    public static String key(final String world, final String name) {
        return world.toLowerCase() + ":" + name.toLowerCase();
    }

    private static String normalizeName(final String name, final RegionBounds bounds) {
        if (bounds != null && bounds.isGlobal()) {
            return GLOBAL_NAME;
        }
        return name;
    }

    /**
     * Global regions never have a parent. A null or blank parent name is stored as null, and any
     * other name is trimmed.
     */
    private static String normalizeParentName(final String parentName, final RegionBounds bounds) {
        if (bounds != null && bounds.isGlobal()) {
            return null;
        }
        if (parentName == null) {
            return null;
        }
        final String normalized = parentName.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        return normalized;
    }

    public RegionDefinition withFlags(final RegionFlags nextFlags) {
        return new RegionDefinition(
                this.name,
                this.enabled,
                this.priority,
                this.resetEveryMinutes,
                this.nextResetAtMillis,
                this.bounds,
                nextFlags,
                this.parentName,
                this.domains
        );
    }

    /**
     * Passing global bounds renames the copy to "__global__", sets priority -9999 and drops the
     * parent. Going from global to non-global bounds keeps the name "__global__" and priority
     * -9999, because those are the stored values.
     */
    public RegionDefinition withBounds(final RegionBounds nextBounds) {
        return new RegionDefinition(
                this.name,
                this.enabled,
                this.priority,
                this.resetEveryMinutes,
                this.nextResetAtMillis,
                nextBounds,
                this.flags,
                this.parentName,
                this.domains
        );
    }

    public RegionDefinition withEnabled(final boolean nextEnabled) {
        return new RegionDefinition(
                this.name,
                nextEnabled,
                this.priority,
                this.resetEveryMinutes,
                this.nextResetAtMillis,
                this.bounds,
                this.flags,
                this.parentName,
                this.domains
        );
    }

    public RegionDefinition withPriority(final int nextPriority) {
        // The constructor already forces the global priority, and this check applies the same
        // rule.
        return new RegionDefinition(
            this.name,
            this.enabled,
            isGlobal() ? GLOBAL_PRIORITY : nextPriority,
            this.resetEveryMinutes,
            this.nextResetAtMillis,
            this.bounds,
            this.flags,
            this.parentName,
            this.domains
        );
    }

    /**
     * When resets are enabled, passing 0 or less does not clear the schedule; the constructor
     * replaces it with now plus the period.
     */
    public RegionDefinition withNextResetAtMillis(final long nextResetAtMillis) {
        return new RegionDefinition(
            this.name,
            this.enabled,
            this.priority,
            this.resetEveryMinutes,
            nextResetAtMillis,
            this.bounds,
            this.flags,
            this.parentName,
            this.domains
        );
    }

    /**
     * Goes through the same trim/blank/global rules, so a blank name clears the parent.
     */
    public RegionDefinition withParentName(final String nextParentName) {
        return new RegionDefinition(
            this.name,
            this.enabled,
            this.priority,
            this.resetEveryMinutes,
            this.nextResetAtMillis,
            this.bounds,
            this.flags,
            nextParentName,
            this.domains
        );
    }

    public RegionDefinition withDomains(final RegionDomains nextDomains) {
        return new RegionDefinition(
            this.name,
            this.enabled,
            this.priority,
            this.resetEveryMinutes,
            this.nextResetAtMillis,
            this.bounds,
            this.flags,
            this.parentName,
            nextDomains
        );
    }

    /**
     * With resets off, this stores 0. Otherwise the next reset is now plus the period, for example
     * now + 900,000 ms for a 15-minute period.
     */
    public RegionDefinition rollResetWindowFromNow() {
        if (!automaticResetEnabled()) {
            return withNextResetAtMillis(0L);
        }
        return withNextResetAtMillis(
            System.currentTimeMillis() + (long) this.resetEveryMinutes * 60L * 1000L
        );
    }

    public boolean contains(final String world, final int x, final int y, final int z) {
        return this.bounds.contains(world, x, y, z);
    }

    public boolean isGlobal() {
        return this.bounds.isGlobal();
    }

    public long volume() {
        return this.bounds.volume();
    }

    public String name() {
        return this.name;
    }

    public String key() {
        return this.key;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public int priority() {
        return this.priority;
    }

    public int resetEveryMinutes() {
        return this.resetEveryMinutes;
    }

    public boolean automaticResetEnabled() {
        // Never negative, since the constructor rejects negative periods, so this is false only
        // for 0.
        return this.resetEveryMinutes > 0;
    }

    public long nextResetAtMillis() {
        return this.nextResetAtMillis;
    }

    public RegionBounds bounds() {
        return this.bounds;
    }

    public RegionFlags flags() {
        return this.flags;
    }

    public String parentName() {
        return this.parentName;
    }

    public String parentKey() {
        return this.parentKey;
    }

    public RegionDomains domains() {
        return this.domains;
    }
}
