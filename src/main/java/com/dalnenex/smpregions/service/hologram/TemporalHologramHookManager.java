/*
 * Picks one hologram backend when constructed and forwards every create-or-update and delete call
 * to it. Each enabled hologram plugin gets a hook, with a warning when its API could not be bound.
 * The first available hook wins; otherwise a no-op hook is used. The choice is fixed for the
 * manager's lifetime, so a plugin enabled later is not picked up.
 */
package com.dalnenex.smpregions.service.hologram;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public final class TemporalHologramHookManager {

    private final TemporalHologramHook activeHook;
    private final String activeHookName;

    public TemporalHologramHookManager(JavaPlugin plugin) {
        final List<TemporalHologramHook> candidates = new ArrayList<TemporalHologramHook>();

        if (Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            DecentHologramsTemporalHologramHook decent = new DecentHologramsTemporalHologramHook();
            candidates.add(decent);
            if (!decent.isAvailable()) {
                plugin.getLogger().warning("DecentHolograms detected but temporal hologram hook API was unavailable. Falling back.");
            }
        }

        if (Bukkit.getPluginManager().isPluginEnabled("FancyHolograms")) {
            FancyHologramsTemporalHologramHook fancy = new FancyHologramsTemporalHologramHook();
            candidates.add(fancy);
            if (!fancy.isAvailable()) {
                plugin.getLogger().warning("FancyHolograms detected but temporal hologram hook API was unavailable. Falling back.");
            }
        }

        // Candidate order decides ties: when both plugins are enabled and bound, DecentHolograms
        // is used because it was added first.
        final TemporalHologramHook selected = selectFirstAvailable(candidates);
        this.activeHook = selected;
        this.activeHookName = selected.name();

        // Only the fallback path yields a NoopTemporalHologramHook, since neither candidate is
        // one.
        if (selected instanceof NoopTemporalHologramHook) {
            plugin.getLogger().info("Temporal hologram hook: none (install DecentHolograms or FancyHolograms to enable block timers)");
        } else {
            plugin.getLogger().info("Temporal hologram hook: " + this.activeHookName);
        }
    }

    /**
     * A null list, an empty list, null entries or no available candidate all end in a fresh no-op
     * hook, so the result is never null.
     */
    static TemporalHologramHook selectFirstAvailable(List<TemporalHologramHook> candidates) {
        if (candidates == null) {
            return new NoopTemporalHologramHook();
        }
        for (TemporalHologramHook candidate : candidates) {
            if (candidate != null && candidate.isAvailable()) {
                return candidate;
            }
        }
        return new NoopTemporalHologramHook();
    }

    public TemporalHologramHook activeHook() {
        return this.activeHook;
    }

    public String activeHookName() {
        return this.activeHookName;
    }

    public boolean createOrUpdate(String hologramId, Location location, String line) {
        return this.activeHook.createOrUpdate(hologramId, location, line);
    }

    public void delete(String hologramId) {
        this.activeHook.delete(hologramId);
    }
}
