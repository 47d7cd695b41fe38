/*
 * Builds the configured wand item and recognises it later: createWand sets material, name and lore
 * from PluginSettings, and isWand accepts an item only when both its material check and its
 * display name match those settings.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.text.TextBridge;
import com.dalnenex.smpregions.config.PluginSettings;
import com.dalnenex.smpregions.util.Materials;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class WandService {

    private final PluginSettings settings;
    private final TextBridge textBridge;

    public WandService(PluginSettings settings, TextBridge textBridge) {
        this.settings = settings;
        this.textBridge = textBridge;
    }

    public ItemStack createWand() {
        // If Materials.find yields nothing for the configured name together with the BLAZE_ROD and
        // STICK names, STICK is used.
        Material material = Materials.find(settings.wandMaterial(), "BLAZE_ROD", "STICK").orElse(Material.STICK);
        ItemStack itemStack = new ItemStack(material, 1);
        ItemMeta meta = itemStack.getItemMeta();
        // Without meta the item is returned unnamed, and isWand will then reject it because it has
        // no display name.
        if (meta != null) {
            textBridge.applyNameAndLore(meta, settings.wandName(), settings.wandLore());
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    public boolean isWand(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR
                || !Materials.isType(itemStack, settings.wandMaterial(), "BLAZE_ROD", "STICK")) {
            return false;
        }
        if (!itemStack.hasItemMeta() || !itemStack.getItemMeta().hasDisplayName()) {
            return false;
        }
        // The comparison is exact string equality against the rendered configured name, so a
        // renamed or differently formatted item is not treated as a wand.
        String expected = textBridge.itemText(settings.wandName());
        return expected.equals(itemStack.getItemMeta().getDisplayName());
    }

    public void giveWand(Player player) {
        player.getInventory().addItem(createWand());
    }
}
