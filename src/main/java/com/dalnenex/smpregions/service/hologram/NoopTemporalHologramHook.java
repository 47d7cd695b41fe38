/*
 * Fallback backend that is always available yet never shows anything: createOrUpdate reports false
 * and delete does nothing.
 */
package com.dalnenex.smpregions.service.hologram;

import org.bukkit.Location;

public final class NoopTemporalHologramHook implements TemporalHologramHook {

    @Override
    public String name() {
        return "none";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean createOrUpdate(String hologramId, Location location, String line) {
        return false;
    }

    @Override
    public void delete(String hologramId) {
        // noop
    }
}
