package com.dalnenex.smpregions.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A block position keyed by world name. Used as a map and set key across the temporal services,
 * so equality is exact: the world name is compared case-sensitively.
 */
public final class BlockPosition {
    private final String world;
    private final int x;
    private final int y;
    private final int z;

    /**
     * A blank world is rejected, which the temporal file loader relies on to skip records without
     * a world.
     */
    public BlockPosition(String world, int x, int y, int z) {
        if (world == null || world.trim().isEmpty()) {
            throw new IllegalArgumentException("world");
        }
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPosition fromBlock(Block block) {
        if (block == null || block.getWorld() == null) {
            throw new IllegalArgumentException("block");
        }
        return new BlockPosition(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    public static BlockPosition fromLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("location");
        }
        return new BlockPosition(location.getWorld().getName(), location.getBlockX(), location.getBlockY(),
                location.getBlockZ());
    }

    /**
     * Null when the world is not loaded, so callers skip work for unloaded worlds.
     */
    public Location toLocation() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z);
    }

    /**
     * The file name stem of a temporal block record within its world folder.
     */
    public String fileKey() {
        return x + "_" + y + "_" + z;
    }

    public String world() {
        return world;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    @Override
    public int hashCode() {
        int result = world.hashCode();
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + z;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BlockPosition)) {
            return false;
        }
        BlockPosition that = (BlockPosition) other;
        return x == that.x && y == that.y && z == that.z && world.equals(that.world);
    }

    @Override
    public String toString() {
        return world + ":" + x + "," + y + "," + z;
    }
}
