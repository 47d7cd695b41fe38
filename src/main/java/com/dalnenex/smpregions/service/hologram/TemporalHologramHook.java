/*
 * Backend contract for one-line holograms keyed by id: create-or-update, delete, availability and
 * a display name.
 */
package com.dalnenex.smpregions.service.hologram;

import org.bukkit.Location;

public interface TemporalHologramHook {

    String name();

    boolean isAvailable();

    boolean createOrUpdate(String hologramId, Location location, String line);

    void delete(String hologramId);
}
