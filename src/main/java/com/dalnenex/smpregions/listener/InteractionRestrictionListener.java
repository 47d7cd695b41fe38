/*
 * Blocks right-clicks on blocks and on entities where a region flag resolves to DENY. Each handler
 * runs at HIGHEST priority and skips events already cancelled. It checks the plugin-wide bypass
 * first, then the per-location domain bypass for the player's UUID, and only then resolves the
 * flag state from the region manager. Block clicks use the "interact" flag at the clicked block,
 * and entity clicks use "interact-entity" at the target's location. Both handlers share one static
 * helper that treats only an explicit DENY as a refusal, so any other state lets the action
 * through.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class InteractionRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public InteractionRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Handles right-click block interaction.
     * Resolves the interact state at the clicked block and denies block use if it is denied.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockInteract(PlayerInteractEvent event) {
        // Left clicks, clicks on air and physical actions never reach the region lookup; only
        // right-clicks on a block do.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }

        Player player = event.getPlayer();
        if (player == null || plugin.hasBypass(player)) {
            return;
        }

        Location location = clicked.getLocation();
        if (plugin.regionManager().hasDomainBypass(location, player.getUniqueId(), "interact")) {
            return;
        }
        FlagState state = plugin.regionManager().resolveState(location, "interact");
        if (!isExplicitInteractionDeny(state)) {
            return;
        }
        // Denying only the block-use result leaves the event's item-use result as it was, unlike
        // the entity handler, which cancels the whole event.
        event.setUseInteractedBlock(Event.Result.DENY);
    }

    /**
     * Handles entity interaction.
     * Resolves the interact-entity state at the target's location and cancels if it is denied.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (player == null || plugin.hasBypass(player)) {
            return;
        }

        Entity target = event.getRightClicked();
        if (target == null) {
            return;
        }
        Location location = target.getLocation();
        if (location == null) {
            return;
        }

        if (plugin.regionManager().hasDomainBypass(location, player.getUniqueId(), "interact-entity")) {
            return;
        }
        FlagState state = plugin.regionManager().resolveState(location, "interact-entity");
        if (!isExplicitInteractionDeny(state)) {
            return;
        }

        event.setCancelled(true);
    }

    /**
     * Package-private and static, so the deny rule can be called without a plugin instance; any
     * state other than DENY, null included, returns false.
     */
    static boolean isExplicitInteractionDeny(FlagState state) {
        return state == FlagState.DENY;
    }
}
