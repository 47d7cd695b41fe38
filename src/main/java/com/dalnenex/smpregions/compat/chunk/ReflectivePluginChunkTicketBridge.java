/*
 * Forwards each ticket call to the World method the factory resolved, passing the world as
 * receiver and this plugin as ticket owner, and turns reflective failures into unchecked
 * exceptions.
 */
package com.dalnenex.smpregions.compat.chunk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class ReflectivePluginChunkTicketBridge implements ChunkTicketBridge {

    /**
     * Owner passed with every ticket call, so tickets are tracked per plugin.
     */
    private final Plugin plugin;
    private final Method addPluginChunkTicket;
    private final Method removePluginChunkTicket;
    private final Method removePluginChunkTickets;

    public ReflectivePluginChunkTicketBridge(
            Plugin plugin,
            Method addPluginChunkTicket,
            Method removePluginChunkTicket,
            Method removePluginChunkTickets
    ) {
        this.plugin = plugin;
        this.addPluginChunkTicket = addPluginChunkTicket;
        this.removePluginChunkTicket = removePluginChunkTicket;
        this.removePluginChunkTickets = removePluginChunkTickets;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean addTicket(World world, int chunkX, int chunkZ) {
        try {
            // The coordinates are boxed for invoke; a null or non-Boolean return is reported as
            // false.
            Object result = this.addPluginChunkTicket.invoke(world, chunkX, chunkZ, this.plugin);
            return Boolean.TRUE.equals(result);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException(
                "Failed to add/remove SMP Regions chunk ticket (world=" + world.getName() + ", x=" + chunkX + ", z=" + chunkZ + ")",
                exception
            );
        }
    }

    @Override
    public boolean removeTicket(World world, int chunkX, int chunkZ) {
        try {
            Object result = this.removePluginChunkTicket.invoke(world, chunkX, chunkZ, this.plugin);
            return Boolean.TRUE.equals(result);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException(
                "Failed to add/remove SMP Regions chunk ticket (world=" + world.getName() + ", x=" + chunkX + ", z=" + chunkZ + ")",
                exception
            );
        }
    }

    @Override
    public void removeAllTickets(World world) {
        try {
            // The ticket owner is this plugin, so only its tickets in this world are dropped; any
            // return value is discarded.
            this.removePluginChunkTickets.invoke(world, this.plugin);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException(
                "Failed to add/remove SMP Regions chunk ticket (world=" + world.getName() + ")",
                exception
            );
        }
    }
}
