// Stand-in for the Bukkit API.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    public enum CreateReason {
        FIRE, NETHER_PAIR, END_PLATFORM
    }

    private final List<BlockState> blocks;

    public PortalCreateEvent(List<BlockState> blocks, World world, Entity entity, CreateReason reason) {
        // Entity and reason are dropped here; Bukkit keeps both.
        super(world);
        this.blocks = new ArrayList<>(blocks);
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }
}
