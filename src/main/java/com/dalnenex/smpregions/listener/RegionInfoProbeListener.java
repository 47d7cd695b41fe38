package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * A sneaking right-click with the wand shows the regions at the clicked block.
 */
public final class RegionInfoProbeListener implements Listener {
    private final SMPRegions plugin;

    public RegionInfoProbeListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || clicked == null || !event.getPlayer().isSneaking() || !plugin.wandService().isWand(event.getItem())) {
            return;
        }
        plugin.regionInfoPresenter().sendProbeInfo(event.getPlayer(), clicked.getLocation());
        event.setCancelled(true);
    }
}
