/*
 * Identifies one 16-block cube of a world by the world name and the cube's grid coordinates, with
 * value equality so it can key hash maps. Factories turn block, raw or Location coordinates into
 * grid coordinates by floor division, and the base accessors turn them back into the cube's
 * minimum block corner.
 */
package com.dalnenex.smpregions.model;

import org.bukkit.Location;

public final class SubChunkKey {
    private final String world;
    private final int subChunkX;
    private final int subChunkY;
    private final int subChunkZ;

    public SubChunkKey(String world, int subChunkX, int subChunkY, int subChunkZ) {
        this.world = world;
        this.subChunkX = subChunkX;
        this.subChunkY = subChunkY;
        this.subChunkZ = subChunkZ;
    }

    /**
     * Floor division keeps negative blocks in the right cube: x = -1 gives -1 and x = 17 gives 1,
     * where plain division would put -1 in cube 0.
     */
    public static SubChunkKey fromBlock(BlockPosition position) {
        return new SubChunkKey(
                position.world(),
                Math.floorDiv(position.x(), TemporalSubChunkSnapshot.EDGE_LENGTH),
                Math.floorDiv(position.y(), TemporalSubChunkSnapshot.EDGE_LENGTH),
                Math.floorDiv(position.z(), TemporalSubChunkSnapshot.EDGE_LENGTH));
    }

    public static SubChunkKey fromCoordinates(String world, int x, int y, int z) {
        return new SubChunkKey(
                world,
                Math.floorDiv(x, TemporalSubChunkSnapshot.EDGE_LENGTH),
                Math.floorDiv(y, TemporalSubChunkSnapshot.EDGE_LENGTH),
                Math.floorDiv(z, TemporalSubChunkSnapshot.EDGE_LENGTH));
    }

    /**
     * Rejects a null location or one with no world, since the key needs the world name.
     */
    public static SubChunkKey fromLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("location");
        }
        return fromCoordinates(location.getWorld().getName(), location.getBlockX(), location.getBlockY(),
                location.getBlockZ());
    }

    /**
     * Shifting by 4 multiplies by 16, so this matches EDGE_LENGTH only while that stays 16; cube
     * -1 has base -16.
     */
    public int baseX() {
        return subChunkX << 4;
    }

    public int baseY() {
        return subChunkY << 4;
    }

    public int baseZ() {
        return subChunkZ << 4;
    }

    /**
     * Returns the cube coordinate itself, which equals the chunk coordinate because both come from
     * dividing block coordinates by 16.
     */
    public int chunkX() {
        return subChunkX;
    }

    public int chunkZ() {
        return subChunkZ;
    }

    public String world() {
        return world;
    }

    public int subChunkX() {
        return subChunkX;
    }

    public int subChunkY() {
        return subChunkY;
    }

    public int subChunkZ() {
        return subChunkZ;
    }

    @Override
    public int hashCode() {
        // world must be non-null here and in equals, since both call methods on it and the
        // constructor does not check it.
        int result = world.hashCode();
        result = 31 * result + subChunkX;
        result = 31 * result + subChunkY;
        result = 31 * result + subChunkZ;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SubChunkKey)) {
            return false;
        }
        SubChunkKey that = (SubChunkKey) other;
        return subChunkX == that.subChunkX
                && subChunkY == that.subChunkY
                && subChunkZ == that.subChunkZ
                && world.equals(that.world);
    }

    @Override
    public String toString() {
        return world + ":" + subChunkX + "," + subChunkY + "," + subChunkZ;
    }
}
