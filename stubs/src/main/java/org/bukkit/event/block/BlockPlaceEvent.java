// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;
    private final Player player;

    /**
     * Drops placedAgainst, itemInHand and canBuild, which Bukkit keeps for its getters.
     */
    public BlockPlaceEvent(Block placed, BlockState replacedState, Block placedAgainst, ItemStack itemInHand,
            Player player, boolean canBuild) {
        super(placed);
        this.replacedState = replacedState;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockPlaced() {
        return block;
    }

    public BlockState getBlockReplacedState() {
        return replacedState;
    }
}
