// Stand-in for the Bukkit API.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class HangingPlaceEvent extends Event implements Cancellable {
    private final Entity hanging;
    private final Player player;
    private final Block block;
    private final BlockFace face;

    /**
     * The item is dropped here, whereas Bukkit keeps it for getItemStack.
     */
    public HangingPlaceEvent(Entity hanging, Player player, Block block, BlockFace face, ItemStack item) {
        this.hanging = hanging;
        this.player = player;
        this.block = block;
        this.face = face;
    }

    public Entity getEntity() {
        return hanging;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
    }

    public BlockFace getBlockFace() {
        return face;
    }
}
