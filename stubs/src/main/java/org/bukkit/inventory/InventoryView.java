// Stand-in for the Bukkit API: an open inventory as one player sees it, the top inventory over
// their own 27 storage and 9 hotbar slots, numbered by raw slot.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final InventoryType topType;
    private final int topSize;

    /** The player's own inventory is a CRAFTING top of 9: result, four grid slots, four armour slots. */
    public InventoryView(InventoryType topType, int topSize) {
        this.topType = topType;
        this.topSize = topSize;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (rawSlot < topSize && topType == InventoryType.CRAFTING) {
            return rawSlot == 0 ? InventoryType.SlotType.RESULT
                    : rawSlot < 5 ? InventoryType.SlotType.CRAFTING : InventoryType.SlotType.ARMOR;
        }
        return rawSlot < topSize + 27 ? InventoryType.SlotType.CONTAINER : InventoryType.SlotType.QUICKBAR;
    }
}
