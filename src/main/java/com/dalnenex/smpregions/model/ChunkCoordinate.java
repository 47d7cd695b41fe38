package com.dalnenex.smpregions.model;

/**
 * A chunk column in a named world; a set key for chunk retention.
 */
public final class ChunkCoordinate {
    private final String worldName;
    private final int chunkX;
    private final int chunkZ;

    public ChunkCoordinate(String worldName, int chunkX, int chunkZ) {
        if (worldName == null || worldName.trim().isEmpty()) {
            throw new IllegalArgumentException("worldName");
        }
        this.worldName = worldName;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public String worldName() {
        return worldName;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    @Override
    public int hashCode() {
        int result = worldName.hashCode();
        result = 31 * result + chunkX;
        result = 31 * result + chunkZ;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChunkCoordinate)) {
            return false;
        }
        ChunkCoordinate that = (ChunkCoordinate) other;
        return chunkX == that.chunkX && chunkZ == that.chunkZ && worldName.equals(that.worldName);
    }

    @Override
    public String toString() {
        return worldName + ":" + chunkX + "," + chunkZ;
    }
}
