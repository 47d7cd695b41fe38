// Stand-in for the Bukkit API: a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private ItemStack[] items;

    public Inventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void setContents(ItemStack[] contents) {
        // Grows to fit a longer array, where Bukkit throws on one larger than the inventory.
        items = new ItemStack[Math.max(items.length, contents.length)];
        System.arraycopy(contents, 0, items, 0, contents.length);
    }

    /** Puts each item in the first empty slot; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) {
                left.put(i, add[i]);
            } else {
                // Whole items only: no merging into similar stacks, unlike Bukkit.
                items[slot] = add[i];
            }
        }
        return left;
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        items = new ItemStack[items.length];
    }
}
