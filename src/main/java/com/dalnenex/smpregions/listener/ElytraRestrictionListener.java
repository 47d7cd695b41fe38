/*
 * Stops players from equipping an elytra while the use-elytra flag at their position resolves to
 * DENY and they lack bypass. It covers four inventory routes into armour slots: cursor placement,
 * shift-click, hotbar number keys and drags. It also covers equipping from the hand by
 * interaction. Each blocked attempt is cancelled with the same rate-limited message. Only attempts
 * to equip are cancelled; nothing already worn is removed.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.util.Materials;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class ElytraRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public ElytraRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // The flag is resolved first, so players outside denied areas return before any item
        // checks.
        if (!this.deny(player)) {
            return;
        }

        // Clicking an elytra held on the cursor onto an armour slot would place it there directly.
        if (this.isElytra(event.getCursor()) && event.getSlotType() == InventoryType.SlotType.ARMOR) {
            event.setCancelled(true);
            this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-elytra");
            return;
        }

        // Shift-clicking an elytra is cancelled whatever slot it sits in, which also blocks
        // shift-moving it between non-armour inventories.
        if (event.isShiftClick() && this.isElytra(event.getCurrentItem())) {
            event.setCancelled(true);
            this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-elytra");
            return;
        }

        // A number key swaps the clicked slot with that hotbar slot. getHotbarButton is negative
        // when unset, so the index is bounds-checked before the item is read.
        if (event.getClick() == ClickType.NUMBER_KEY) {
            int hotbar = event.getHotbarButton();
            if (hotbar >= 0
                    && hotbar < player.getInventory().getSize()
                    && this.isElytra(player.getInventory().getItem(hotbar))
                    && event.getSlotType() == InventoryType.SlotType.ARMOR) {
                event.setCancelled(true);
                this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-elytra");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        if (!this.deny(player)) {
            return;
        }

        // Only armour slots of the view count; an elytra can land in no armour slot but the
        // chestplate.
        for (Integer slot : event.getRawSlots()) {
            // Skips null entries before unboxing for the slot lookup.
            if (slot == null || event.getView().getSlotType(slot) != InventoryType.SlotType.ARMOR) {
                continue;
            }

            // Once any dragged slot is an armour slot, an elytra anywhere among the new items
            // cancels the drag, whichever slot that elytra targets.
            for (ItemStack item : event.getNewItems().values()) {
                if (this.isElytra(item)) {
                    event.setCancelled(true);
                    this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-elytra");
                    return;
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!this.deny(player)) {
            return;
        }
        // Cancelled only while the chest slot is empty. With a chestplate worn, the interaction
        // passes.
        if (this.isElytra(event.getItem()) && player.getInventory().getChestplate() == null) {
            event.setCancelled(true);
            this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-elytra");
        }
    }

    /**
     * General bypass skips the flag lookup. Otherwise only an explicit DENY counts, so null or any
     * other state allows.
     */
    private boolean deny(Player player) {
        if (this.plugin.hasBypass(player)) {
            return false;
        }
        FlagState state = this.plugin.playerStateService().resolveCachedPlayerFlag(player, player.getLocation(), "use-elytra", this.plugin.regionManager());
        return state == FlagState.DENY;
    }

    /**
     * AIR counts as no item, so empty slots never match.
     */
    private boolean isElytra(ItemStack itemStack) {
        return itemStack != null && itemStack.getType() != Material.AIR && Materials.isType(itemStack, "ELYTRA");
    }
}
