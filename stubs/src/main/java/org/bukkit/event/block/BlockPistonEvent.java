// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final BlockFace direction;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = new ArrayList<>(blocks);
        this.direction = direction;
    }

    public List<Block> getBlocks() {
        return new ArrayList<>(blocks);
    }

    public BlockFace getDirection() {
        return direction;
    }
}
