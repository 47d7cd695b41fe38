/*
 * Cancels natural creature spawns that do not fit a region's locked local time. Only spawns with
 * the NATURAL reason are considered. A spawn passes untouched when local time simulation is
 * unavailable or no local time resolves at its location. Otherwise monsters and animals are each
 * judged by TimeLockPolicy against that local time, and all other living entities pass.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.service.TimeLockPolicy;

import java.util.OptionalLong;

import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public final class TimeLockNaturalSpawnListener implements Listener {
    private final SMPRegions plugin;

    public TimeLockNaturalSpawnListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(final CreatureSpawnEvent event) {
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) {
            return;
        }

        if (!plugin.regionTimeLockService().isLocalSimulationAvailable()) {
            return;
        }

        final OptionalLong localTime = plugin.regionTimeLockService().resolveLocalTime(event.getLocation());
        if (!localTime.isPresent()) {
            return;
        }

        final LivingEntity entity = event.getEntity();
        // The return after the monster branch means an entity matching Monster is never also
        // checked against the animal rule, whatever the policy returns.
        if (entity instanceof Monster) {
            if (!TimeLockPolicy.allowsNaturalMonsterSpawn(localTime.getAsLong())) {
                event.setCancelled(true);
            }
            return;
        }

        if (entity instanceof Animals) {
            if (!TimeLockPolicy.allowsNaturalAnimalSpawn(localTime.getAsLong())) {
                event.setCancelled(true);
            }
        }
    }
}
