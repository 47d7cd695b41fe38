package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Sets the selection corners from wand clicks: left-click corner 1, right-click corner 2.
 */
public final class WandListener implements Listener {
    private final SMPRegions plugin;

    public WandListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST and not ignoreCancelled, so a click another plugin already cancelled still selects,
     * and the cancel here keeps the protection listeners from treating it as a block use.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getHand() != EquipmentSlot.HAND || block == null || !plugin.wandService().isWand(event.getItem())) {
            return;
        }
        Player player = event.getPlayer();
        String messageKey;
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            plugin.selectionManager().setPos1(player.getUniqueId(), block.getLocation());
            messageKey = "messages.selection-pos1";
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && !player.isSneaking()) {
            plugin.selectionManager().setPos2(player.getUniqueId(), block.getLocation());
            messageKey = "messages.selection-pos2";
        } else {
            // A sneaking right-click is the region probe's.
            return;
        }
        event.setCancelled(true);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("x", String.valueOf(block.getX()));
        placeholders.put("y", String.valueOf(block.getY()));
        placeholders.put("z", String.valueOf(block.getZ()));
        placeholders.put("world", block.getWorld().getName());
        plugin.textBridge().sendMessage(player, messageKey, placeholders);
    }
}
