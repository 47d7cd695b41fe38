// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand, Player player, boolean canBuild) {
        super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, player, canBuild);
        this.states = new ArrayList<>(states);
    }

    /**
     * Bukkit returns an immutable list, but this copy can be changed.
     */
    public List<BlockState> getReplacedBlockStates() {
        return new ArrayList<>(states);
    }
}
