/*
 * Enforces five region flags through resolveState, cancelling whenever one resolves to DENY.
 * "lighter" covers flint and steel, fire charges and player-launched fireballs, and "lava-flow"
 * covers lava buckets and spreading lava. "lava-fire" and "fire-spread" cover ignitions by lava or
 * spreading fire, and "water-flow" covers spreading water. Player actions skip bypass players and
 * send rate-limited messages, while lava or spread ignitions and liquid flow are cancelled
 * silently. Clicked actions are judged at the block next to the clicked face, or at the player's
 * position when no block was clicked.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.Materials;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class FireAndLavaRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public FireAndLavaRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Air clicks are included; having no clicked block, they are judged at the player's
        // location.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        // Fire charges match under either name passed to Materials.isType.
        if (!Materials.isType(item, "FLINT_AND_STEEL") && !Materials.isType(item, "FIRE_CHARGE", "FIREBALL")) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.hasBypass(player)) {
            return;
        }

        Location target = targetLocation(event.getClickedBlock(), event.getBlockFace(), player.getLocation());
        if (isDenied(target, "lighter")) {
            event.setCancelled(true);
            plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-lighter");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // If no LAVA_BUCKET material is found the handler does nothing; water and other buckets
        // also pass.
        Optional<Material> lavaBucket = Materials.find("LAVA_BUCKET");
        if (!lavaBucket.isPresent() || event.getBucket() != lavaBucket.get()) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.hasBypass(player)) {
            return;
        }

        Location target = targetLocation(event.getBlockClicked(), event.getBlockFace(), player.getLocation());
        // Emptying lava is judged by the same "lava-flow" flag that stops lava spreading.
        if (isDenied(target, "lava-flow")) {
            event.setCancelled(true);
            plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-lava");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // A null cause becomes an empty string, which matches none of the branches below, so
        // nothing is cancelled.
        String cause = event.getCause() == null ? "" : event.getCause().name();
        Location location = event.getBlock().getLocation();

        Player player = event.getPlayer();
        // Bypass applies only when a player caused the ignition; playerless ignitions are always
        // checked.
        if (player != null && plugin.hasBypass(player)) {
            return;
        }

        // At most one branch runs per cause, and only this branch messages the player.
        if (("FLINT_AND_STEEL".equals(cause) || "FIREBALL".equals(cause)) && isDenied(location, "lighter")) {
            event.setCancelled(true);
            if (player != null) {
                plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-lighter");
            }
            return;
        }

        if ("LAVA".equals(cause) && isDenied(location, "lava-fire")) {
            event.setCancelled(true);
            return;
        }

        if ("SPREAD".equals(cause) && isDenied(location, "fire-spread")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLiquidFlow(BlockFromToEvent event) {
        String sourceType = event.getBlock().getType().name();
        Location to = event.getToBlock().getLocation();

        // Only the destination's flag is checked, so liquid flowing out of a denied area into an
        // allowed one proceeds, while flow into a denied block stops at its edge.
        if (isLava(sourceType) && isDenied(to, "lava-flow")) {
            event.setCancelled(true);
            return;
        }

        if (isWater(sourceType) && isDenied(to, "water-flow")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        Object shooter = projectile.getShooter();
        if (!(shooter instanceof Player)) {
            return;
        }

        Player player = (Player) shooter;
        if (plugin.hasBypass(player)) {
            return;
        }

        String type = projectile.getType().name();
        // Any type name containing FIREBALL matches, e.g. both FIREBALL and SMALL_FIREBALL; the
        // flag is checked where the projectile spawns.
        if (!type.contains("FIREBALL")) {
            return;
        }

        if (isDenied(projectile.getLocation(), "lighter")) {
            event.setCancelled(true);
            projectile.remove();
            plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-lighter");
        }
    }

    /**
     * A null location is never denied, and only DENY counts; any other state allows.
     */
    private boolean isDenied(Location location, String flagKey) {
        return location != null && plugin.regionManager().resolveState(location, flagKey) == FlagState.DENY;
    }

    /**
     * Returns the block touching the clicked face, e.g. the block above when the top face is
     * clicked; without a block or face it returns the fallback.
     */
    private Location targetLocation(Block clicked, BlockFace face, Location fallback) {
        if (clicked == null || face == null) {
            return fallback;
        }

        return clicked.getRelative(face).getLocation();
    }

    // Legacy servers use STATIONARY_* names for still liquids
    private boolean isLava(String type) {
        return "LAVA".equals(type) || "STATIONARY_LAVA".equals(type);
    }

    private boolean isWater(String type) {
        return "WATER".equals(type) || "STATIONARY_WATER".equals(type);
    }
}
