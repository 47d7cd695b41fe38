/*
 * Enforces the "portal" flag on three routes to a portal: right-clicking with a fire source or an
 * eye of ender, block ignition by flint and steel or fireball, and the server's portal-create
 * event. Each check resolves the flag through the region manager at a location and treats only
 * DENY as a refusal. The interact and ignite handlers skip bypassing players and send a
 * rate-limited denial message. Portal creation is cancelled without a message because that event
 * carries no player. Portal block lists come from a reflectively found getBlocks method, and its
 * result is handled as an untyped Iterable holding either blocks or block states.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.Materials;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.ItemStack;

public final class PortalRestrictionListener implements Listener {
    /**
     * Resolved once at class load; it is null when PortalCreateEvent has no public getBlocks, in
     * which case portal-create checks find no blocks and never cancel.
     */
    private static final Method PORTAL_CREATE_GET_BLOCKS = resolvePortalCreateGetBlocksMethod();
    private final SMPRegions plugin;

    public PortalRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Pre-blocks player-driven portal ignition/activation where practical.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        Player player = event.getPlayer();
        if (plugin.hasBypass(player)) {
            return;
        }

        if (isPortalIgniter(item)) {
            Block clicked = event.getClickedBlock();
            if (clicked == null) {
                return;
            }
            // Fire would appear in the block next to the clicked face, so both that block and the
            // clicked block are tested; for example, clicking the top of obsidian at y 64 checks
            // the air at y 65 and the obsidian itself.
            Block target = clicked.getRelative(event.getBlockFace());
            // Denial needs both a denied flag at either block and obsidian nearby or as the
            // clicked block, so fire lit away from obsidian in a denied region is still allowed.
            if ((isDenied(target.getLocation()) || isDenied(clicked.getLocation()))
                    && (nearObsidianFrame(target.getLocation()) || isObsidian(clicked.getType()))
            ) {
                event.setCancelled(true);
                sendDenied(player);
            }
        }

        if (isEyeOfEnder(item)) {
            Block clicked = event.getClickedBlock();
            if (clicked == null) {
                return;
            }
            // Matches either material name for the end portal frame; using an eye on any other
            // block is allowed.
            if (Materials.isMaterial(clicked.getType(), "END_PORTAL_FRAME", "ENDER_PORTAL_FRAME") && isDenied(clicked.getLocation())) {
                event.setCancelled(true);
                sendDenied(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        Player player = event.getPlayer();
        if (player != null && plugin.hasBypass(player)) {
            return;
        }

        // A null cause becomes an empty string, which matches neither name, so the handler
        // returns; causes are compared by enum name.
        String cause = event.getCause() == null ? "" : event.getCause().name();
        if (!"FLINT_AND_STEEL".equals(cause) && !"FIREBALL".equals(cause)) {
            return;
        }

        Location location = event.getBlock().getLocation();
        // Unlike the interact path, only the ignited block is checked, and it must be both denied
        // and within one block of obsidian.
        if (isDenied(location) && nearObsidianFrame(location)) {
            event.setCancelled(true);
            if (player != null) {
                sendDenied(player);
            }
        }
    }

    /**
     * Cancels portal creation when any of the portal's blocks lies where the portal flag is denied.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        // Stops at the first denied block; when the reflection path returns an empty list, nothing
        // is checked and creation proceeds.
        for (Location location : portalBlockLocations(event)) {
            if (isDenied(location)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Every failure path (no method, access or invocation failure, or a non-Iterable result)
     * yields an empty list instead of an exception, and entries that are neither Block nor
     * BlockState are skipped.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Location> portalBlockLocations(PortalCreateEvent event) {
        if (event == null || PORTAL_CREATE_GET_BLOCKS == null) {
            return Collections.emptyList();
        }

        Object rawBlocks;
        try {
            rawBlocks = PORTAL_CREATE_GET_BLOCKS.invoke(event);
        } catch (IllegalAccessException ignored) {
            return Collections.emptyList();
        } catch (InvocationTargetException ignored) {
            return Collections.emptyList();
        }
        if (!(rawBlocks instanceof Iterable)) {
            return Collections.emptyList();
        }

        List<Location> locations = new ArrayList<Location>();
        for (Object rawBlock : (Iterable) rawBlocks) {
            Location location = portalEntryLocation(rawBlock);
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }

    private Location portalEntryLocation(Object rawBlock) {
        if (rawBlock instanceof Block) {
            return ((Block) rawBlock).getLocation();
        }
        if (rawBlock instanceof BlockState) {
            return ((BlockState) rawBlock).getLocation();
        }
        return null;
    }

    private static Method resolvePortalCreateGetBlocksMethod() {
        try {
            return PortalCreateEvent.class.getMethod("getBlocks");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private boolean isDenied(Location location) {
        // A null location counts as allowed.
        return location != null && plugin.regionManager().resolveState(location, "portal") == FlagState.DENY;
    }

    private void sendDenied(Player player) {
        plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-portal");
    }

    private boolean isPortalIgniter(ItemStack item) {
        return Materials.isType(item, "FLINT_AND_STEEL") || Materials.isType(item, "FIRE_CHARGE", "FIREBALL");
    }

    private boolean isEyeOfEnder(ItemStack item) {
        return Materials.isType(item, "EYE_OF_ENDER", "ENDER_EYE");
    }

    private boolean isObsidianOrPortalRelevant(Material material) {
        if (material == null) {
            return false;
        }
        if (Materials.isMaterial(material, "OBSIDIAN", "NETHER_PORTAL", "PORTAL")) {
            return true;
        }
        if (Materials.isMaterial(material, "AIR")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if any block in the 3x3x3 cube around target is obsidian.
     */
    private boolean nearObsidianFrame(Location target) {
        if (target == null) {
            return false;
        }
        // The 27 scanned blocks include the centre itself, and the scan returns on the first
        // obsidian found.
        Block center = target.getBlock();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (Materials.isMaterial(center.getRelative(dx, dy, dz).getType(), "OBSIDIAN")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isObsidian(Material material) {
        return Materials.isMaterial(material, "OBSIDIAN");
    }
}
