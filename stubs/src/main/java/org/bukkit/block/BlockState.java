// Stand-in for the Bukkit API: a snapshot of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class BlockState {
    protected final Block block;
    protected Material type;
    protected byte data;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
        this.data = block.getData();
    }

    public Block getBlock() {
        return block;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public byte getRawData() {
        return data;
    }

    public boolean update() {
        return update(false, true);
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Without force, nothing is written when the block's type changed since the snapshot. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) {
            return false;
        }
        if (block.getType() != type) {
            block.setType(type, applyPhysics);
        }
        World.Cell cell = block.getWorld().cell(block.getX(), block.getY(), block.getZ(), true);
        cell.data = data;
        writeExtra(cell);
        return true;
    }

    protected void writeExtra(World.Cell cell) {
    }
}
