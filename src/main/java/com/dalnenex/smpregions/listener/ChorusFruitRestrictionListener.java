/*
 * Blocks eating chorus fruit and chorus-fruit teleports wherever the chorus-fruit-teleport flag
 * resolves to DENY, unless the player has mobility bypass. Eating is checked at the player's
 * location. A teleport is cancelled if either its origin or its destination is denied. Both paths
 * send the same rate-limited message.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.Materials;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

public final class ChorusFruitRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public ChorusFruitRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false for a missing player, a bypassing player, or a location without a world, so
     * none of those cases cancels anything.
     */
    private boolean denyAt(Location location, Player player) {
        if (player == null || this.plugin.hasMobilityBypass(player) || location == null || location.getWorld() == null) {
            return false;
        }

        Location playerLocation = player.getLocation();
        // Compares block coordinates, so any two points in the same block match. For example, x =
        // 10.2 and x = 10.9 both floor to block 10.
        boolean samePlayerBlock = playerLocation != null
                && playerLocation.getWorld() != null
                && playerLocation.getWorld().equals(location.getWorld())
                && playerLocation.getBlockX() == location.getBlockX()
                && playerLocation.getBlockY() == location.getBlockY()
                && playerLocation.getBlockZ() == location.getBlockZ();

        // The cached player flag is only valid for the block the player is standing in
        FlagState state = samePlayerBlock
                ? this.plugin.playerStateService().resolveCachedPlayerFlag(
                        player,
                        location,
                        "chorus-fruit-teleport",
                        this.plugin.regionManager())
                : this.plugin.regionManager().resolveState(location, "chorus-fruit-teleport");
        return state == FlagState.DENY;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        // Materials.isType matches the item against the name CHORUS_FRUIT. A null item is skipped
        // first.
        if (item == null || !Materials.isType(item, "CHORUS_FRUIT")) {
            return;
        }

        Player player = event.getPlayer();
        if (!this.denyAt(player.getLocation(), player)) {
            return;
        }

        event.setCancelled(true);
        this.plugin.actionMessageThrottle().sendRateLimited(
                player,
                this.plugin.textBridge(),
                "messages.denied-chorus-fruit");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // The cause is matched by its name string, so only a cause named CHORUS_FRUIT is checked.
        if (!event.getCause().name().equals("CHORUS_FRUIT")) {
            return;
        }

        Player player = event.getPlayer();
        // Each end goes through denyAt. That uses the cached flag only when the end shares the
        // player's current block, and resolves the flag directly otherwise.
        if (!this.denyAt(event.getFrom(), player) && !this.denyAt(event.getTo(), player)) {
            return;
        }

        event.setCancelled(true);
        this.plugin.actionMessageThrottle().sendRateLimited(
                player,
                this.plugin.textBridge(),
                "messages.denied-chorus-fruit");
    }
}
