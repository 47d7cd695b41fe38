package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.ChunkCoordinate;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionBounds;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Decides which chunks a region keeps loaded.
 */
public final class ChunkRetentionPolicy {

    /**
     * "chunk-unload" set to DENY means the chunks may not unload, so every chunk column under the
     * bounds is returned. Anything else, and a global region, keeps nothing. Never null.
     */
    public Set<ChunkCoordinate> requiredChunks(RegionDefinition region, FlagState chunkUnloadState) {
        Set<ChunkCoordinate> chunks = new LinkedHashSet<>();
        if (region == null || chunkUnloadState != FlagState.DENY || region.bounds().isGlobal()) {
            return chunks;
        }
        RegionBounds bounds = region.bounds();
        for (int chunkX = Math.floorDiv(bounds.minX(), 16); chunkX <= Math.floorDiv(bounds.maxX(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(bounds.minZ(), 16); chunkZ <= Math.floorDiv(bounds.maxZ(), 16); chunkZ++) {
                chunks.add(new ChunkCoordinate(bounds.worldName(), chunkX, chunkZ));
            }
        }
        return chunks;
    }
}
