// Stand-in for the Bukkit API: a view of one position in a stand-in World.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        World.Cell cell = world.cell(x, y, z, false);
        return cell == null ? Material.AIR : cell.type;
    }

    public byte getData() {
        World.Cell cell = world.cell(x, y, z, false);
        return cell == null ? 0 : cell.data;
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** Clears data, contents and lines, as a new block of that type has none. */
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored here: no neighbour updates follow, as they would on a server
        // when it is true.
        World.Cell cell = world.cell(x, y, z, true);
        cell.type = type;
        cell.data = 0;
        cell.contents = null;
        cell.lines = null;
    }

    public void setData(byte data, boolean applyPhysics) {
        world.cell(x, y, z, true).data = data;
    }

    public BlockState getState() {
        Material type = getType();
        if (Sign.isSign(type)) {
            return new Sign(this);
        }
        // Barrel, furnace and hopper also get a Chest here; Bukkit gives them their own Barrel,
        // Furnace and Hopper states.
        if (Chest.isContainer(type)) {
            return new Chest(this);
        }
        return new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Block)) {
            return false;
        }
        Block that = (Block) other;
        return world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + ":" + x + "," + y + "," + z + "=" + getType();
    }
}
