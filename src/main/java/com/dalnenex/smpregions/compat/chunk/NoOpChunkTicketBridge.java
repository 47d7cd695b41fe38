/*
 * Fallback bridge for runtimes without plugin chunk tickets: isAvailable and both ticket calls
 * report false, and removing all tickets does nothing, so callers can call it unconditionally.
 */
package com.dalnenex.smpregions.compat.chunk;

import org.bukkit.World;

public final class NoOpChunkTicketBridge implements ChunkTicketBridge {

    NoOpChunkTicketBridge() {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean addTicket(World world, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public boolean removeTicket(World world, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public void removeAllTickets(World world) {
    }
}
