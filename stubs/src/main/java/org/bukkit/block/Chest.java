// Stand-in for the Bukkit API: the block state of every container (chest, barrel, furnace, hopper).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Chest extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Chest(Block block) {
        super(block);
        World.Cell cell = block.getWorld().cell(block.getX(), block.getY(), block.getZ(), false);
        // 27 slots for every container here, though a furnace has 3 and a hopper 5 in Bukkit.
        inventory = new Inventory(this, 27);
        if (cell != null && cell.contents != null) {
            inventory.setContents(cell.contents);
        }
    }

    static boolean isContainer(Material type) {
        return type == Material.CHEST || type == Material.BARREL || type == Material.FURNACE || type == Material.HOPPER;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    protected void writeExtra(World.Cell cell) {
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            contents[i] = contents[i] == null ? null : contents[i].clone();
        }
        cell.contents = contents;
    }
}
