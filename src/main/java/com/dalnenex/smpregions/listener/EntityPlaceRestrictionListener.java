/*
 * Stops players without bypass from placing entities where the region manager denies them entity
 * placement. It covers right-clicking a block with an item PlaceableEntityMaterials accepts, and
 * placing item frames, glow item frames or paintings. Both handlers share one test over the
 * clicked or anchor block and the block on the clicked face, and on denial cancel the event and
 * send a rate-limited message.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.service.RegionBuildAccessResolver;
import com.dalnenex.smpregions.util.PlaceableEntityMaterials;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class EntityPlaceRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public EntityPlaceRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block are handled; air clicks and left clicks pass.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();
        if (!PlaceableEntityMaterials.isPlaceableEntityItem(item)) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.hasBypass(player)) {
            return;
        }

        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        if (!isDeniedForPlacement(player, clicked, event.getBlockFace())) {
            return;
        }

        event.setCancelled(true);
        plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-entity-place");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        if (!isProtectedHangingEntity(event)) {
            return;
        }

        Player player = event.getPlayer();
        // A hanging entity placed without a player is left alone.
        if (player == null || plugin.hasBypass(player)) {
            return;
        }

        Block block = event.getBlock();
        if (block == null) {
            return;
        }

        if (!isDeniedForPlacement(player, block, event.getBlockFace())) {
            return;
        }

        event.setCancelled(true);
        plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-entity-place");
    }

    /**
     * Denies if either the anchor or its neighbour on the given face is denied, e.g. clicking a
     * wall just outside a denied area whose face points into it is still refused; with no face
     * only the anchor counts.
     */
    private boolean isDeniedForPlacement(Player player, Block anchor, BlockFace face) {
        if (player == null || anchor == null) {
            return false;
        }

        if (isDeniedAt(player, anchor.getLocation())) {
            return true;
        }

        if (face == null) {
            return false;
        }

        Block target = anchor.getRelative(face);
        // isDifferentBlock skips a second lookup when the face leads back to the anchor itself, as
        // BlockFace.SELF does.
        return target != null && isDifferentBlock(anchor, target) && isDeniedAt(player, target.getLocation());
    }

    private boolean isDeniedAt(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return false;
        }

        // Access is resolved for this player's UUID at the location; any decision that is not
        // allowed counts as denied.
        RegionBuildAccessResolver.MutationAccessDecision decision =
            plugin.regionManager().resolveEntityPlaceAccess(location, player.getUniqueId());
        return !decision.allowed();
    }

    /**
     * True when either block is null or the world or any coordinate differs; blocks are compared
     * by position, not by object identity.
     */
    private boolean isDifferentBlock(Block left, Block right) {
        return left == null
            || right == null
            || !left.getWorld().equals(right.getWorld())
            || left.getX() != right.getX()
            || left.getY() != right.getY()
            || left.getZ() != right.getZ();
    }

    private boolean isProtectedHangingEntity(HangingPlaceEvent event) {
        if (event == null || event.getEntity() == null || event.getEntity().getType() == null) {
            return false;
        }

        // Types are matched by enum name, so a server lacking one of these types never matches it.
        String name = event.getEntity().getType().name();
        return "ITEM_FRAME".equals(name)
            || "GLOW_ITEM_FRAME".equals(name)
            || "PAINTING".equals(name);
    }
}
