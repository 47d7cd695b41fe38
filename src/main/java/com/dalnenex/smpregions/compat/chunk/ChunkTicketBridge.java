/*
 * Abstracts per-chunk load tickets on a world; isAvailable tells callers whether tickets take
 * effect on this runtime.
 */
package com.dalnenex.smpregions.compat.chunk;

import org.bukkit.World;

public interface ChunkTicketBridge {

    boolean isAvailable();

    boolean addTicket(World world, int chunkX, int chunkZ);

    boolean removeTicket(World world, int chunkX, int chunkZ);

    void removeAllTickets(World world);
}
