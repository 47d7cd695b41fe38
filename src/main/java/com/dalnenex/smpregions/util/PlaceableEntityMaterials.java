/*
 * Decides whether a Bukkit material places an entity rather than a block: boats and rafts,
 * minecarts, item frames and paintings, armor stands and end crystals. The public checks reject
 * null and AIR, then test the enum constant's name() against fixed names and suffixes in four
 * helpers, so both spellings such as END_CRYSTAL and ENDER_CRYSTAL are accepted.
 */
package com.dalnenex.smpregions.util;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class PlaceableEntityMaterials {
    private PlaceableEntityMaterials() {
    }

    public static boolean isPlaceableEntityItem(ItemStack item) {
        // A null stack returns false before getType() is called.
        return item != null && isPlaceableEntityMaterial(item.getType());
    }

    public static boolean isPlaceableEntityMaterial(Material material) {
        if (material == null || material == Material.AIR) {
            return false;
        }

        String name = material.name();
        return isBoat(name)
                || isMinecart(name)
                || isHangingEntityItem(name)
                || isStandaloneEntityItem(name);
    }

    private static boolean isBoat(String name) {
        // OAK_BOAT matches the "_BOAT" suffix, while rafts lack it and need exact names.
        return "BOAT".equals(name)
                || name.endsWith("_BOAT")
                || name.endsWith("_CHEST_BOAT")
                || "BAMBOO_RAFT".equals(name)
                || "BAMBOO_CHEST_RAFT".equals(name);
    }

    private static boolean isMinecart(String name) {
        // CHEST_MINECART matches the "_MINECART" suffix; plain MINECART needs the exact check.
        return "MINECART".equals(name)
                || name.endsWith("_MINECART")
                || "STORAGE_MINECART".equals(name)
                || "POWERED_MINECART".equals(name)
                || "EXPLOSIVE_MINECART".equals(name)
                || "COMMAND_MINECART".equals(name);
    }

    private static boolean isHangingEntityItem(String name) {
        return "ITEM_FRAME".equals(name)
                || "GLOW_ITEM_FRAME".equals(name)
                || "PAINTING".equals(name);
    }

    private static boolean isStandaloneEntityItem(String name) {
        return "ARMOR_STAND".equals(name)
                || "END_CRYSTAL".equals(name)
                || "ENDER_CRYSTAL".equals(name);
    }
}
