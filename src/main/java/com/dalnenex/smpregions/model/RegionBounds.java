package com.dalnenex.smpregions.model;

/**
 * An inclusive cuboid in one world, or the whole world for a global region. Corners may be given
 * in any order; they are stored as min and max per axis.
 */
public final class RegionBounds {
    private final String worldName;
    private final boolean global;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    public RegionBounds(String worldName, int x1, int y1, int z1, int x2, int y2, int z2) {
        this(worldName, false, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    private RegionBounds(String worldName, boolean global, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (worldName == null || worldName.trim().isEmpty()) {
            throw new IllegalArgumentException("worldName");
        }
        this.worldName = worldName;
        this.global = global;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public static RegionBounds global(String worldName) {
        return new RegionBounds(worldName, true, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * The world is tested for global regions too, because the linear scan checks every region of
     * every world.
     */
    public boolean contains(String world, int x, int y, int z) {
        if (world == null || !worldName.equalsIgnoreCase(world)) {
            return false;
        }
        return global || (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ);
    }

    /**
     * Orders overlapping regions: smaller first. Global is the largest; the product saturates
     * instead of overflowing.
     */
    public long volume() {
        if (global) {
            return Long.MAX_VALUE;
        }
        long volume = 1L;
        for (long side : new long[] {(long) maxX - minX + 1, (long) maxY - minY + 1, (long) maxZ - minZ + 1}) {
            if (volume > Long.MAX_VALUE / side) {
                return Long.MAX_VALUE;
            }
            volume *= side;
        }
        return volume;
    }

    public String worldName() {
        return worldName;
    }

    public boolean isGlobal() {
        return global;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    /**
     * Shown as {bounds} by the info command.
     */
    @Override
    public String toString() {
        return global ? "global" : minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ;
    }
}
