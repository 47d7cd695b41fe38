// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    /**
     * Drops changed, which Bukkit keeps.
     */
    public BlockPhysicsEvent(Block block, Material changed) {
        super(block);
    }
}
