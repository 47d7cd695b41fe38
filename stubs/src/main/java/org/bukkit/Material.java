// Stand-in for the Bukkit API: the materials the plugin names and a few common blocks and items.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_PLANKS, OAK_LOG, GLASS,
    OBSIDIAN, DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK, TNT, BEDROCK, WATER, LAVA, FIRE, CHEST, BARREL, FURNACE,
    HOPPER, OAK_SIGN, OAK_WALL_SIGN, OAK_DOOR, LEVER, STONE_BUTTON, CRAFTING_TABLE, PISTON, STICKY_PISTON,
    NETHER_PORTAL, END_PORTAL_FRAME, TORCH, STICK, BLAZE_ROD, FLINT_AND_STEEL, FIRE_CHARGE, WATER_BUCKET,
    LAVA_BUCKET, BUCKET, ENDER_PEARL, ENDER_EYE, CHORUS_FRUIT, ELYTRA, TRIDENT, WIND_CHARGE, BREEZE_ROD,
    ARMOR_STAND, ITEM_FRAME, GLOW_ITEM_FRAME, PAINTING, END_CRYSTAL, MINECART, OAK_BOAT, BAMBOO_RAFT,
    BAMBOO_CHEST_RAFT, FISHING_ROD, DIAMOND_SWORD, BREAD, APPLE, DIAMOND_CHESTPLATE;

    public static Material getMaterial(String name) {
        if (name == null) {
            return null;
        }
        try {
            // Upper-cases here, so "stone" finds STONE; Bukkit's getMaterial takes the name as
            // given.
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
