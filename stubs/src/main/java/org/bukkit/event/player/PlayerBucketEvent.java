// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private final BlockFace face;
    private final Material bucket;

    protected PlayerBucketEvent(Player player, Block clicked, BlockFace face, Material bucket) {
        super(player);
        this.clicked = clicked;
        this.face = face;
        this.bucket = bucket;
    }

    public Block getBlockClicked() {
        return clicked;
    }

    public BlockFace getBlockFace() {
        return face;
    }

    public Material getBucket() {
        return bucket;
    }

    /** The block the liquid goes into (empty) or comes from (fill). */
    public Block getBlock() {
        return clicked.getRelative(face);
    }
}
