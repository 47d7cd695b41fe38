// Stand-in for the Bukkit API: 36 storage slots, armour in raw slots 36-39 (chestplate 38), off hand 40.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41);
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }
}
