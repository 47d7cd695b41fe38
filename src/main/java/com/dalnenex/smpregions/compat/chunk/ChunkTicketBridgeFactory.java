/*
 * Picks the chunk-ticket implementation by probing World for the three native plugin-ticket
 * methods, logging the outcome and returning either a reflective bridge holding those methods or a
 * no-op one.
 */
package com.dalnenex.smpregions.compat.chunk;

import com.dalnenex.smpregions.SMPRegions;

import java.lang.reflect.Method;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class ChunkTicketBridgeFactory {

    private ChunkTicketBridgeFactory() {
    }

    public static ChunkTicketBridge create(SMPRegions plugin) {
        try {
            // Lookup is reflective so this class loads on APIs whose World lacks these methods;
            // all three must resolve, or the catch returns the no-op bridge.
            Method add = World.class.getMethod("addPluginChunkTicket", int.class, int.class, Plugin.class);
            Method remove = World.class.getMethod("removePluginChunkTicket", int.class, int.class, Plugin.class);
            Method removeAll = World.class.getMethod("removePluginChunkTickets", Plugin.class);
            plugin.getLogger().info("Native plugin chunk tickets available; chunk-unload retention enabled.");
            return new ReflectivePluginChunkTicketBridge(plugin, add, remove, removeAll);
        } catch (NoSuchMethodException exception) {
            plugin.getLogger().info("Native plugin chunk tickets unavailable; chunk-unload retention disabled on this runtime.");
            return new NoOpChunkTicketBridge();
        }
    }
}
