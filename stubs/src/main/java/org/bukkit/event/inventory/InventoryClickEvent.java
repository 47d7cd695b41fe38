// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final Player who;
    private final InventoryType.SlotType slotType;
    /**
     * Stored without a getter, unlike Bukkit, whose getRawSlot returns it.
     */
    private final int rawSlot;
    private final ClickType click;
    private final ItemStack current;
    private final ItemStack cursor;
    private final int hotbarButton;

    public InventoryClickEvent(Player who, InventoryType.SlotType slotType, int rawSlot, ClickType click,
            ItemStack current, ItemStack cursor, int hotbarButton) {
        this.who = who;
        this.slotType = slotType;
        this.rawSlot = rawSlot;
        this.click = click;
        this.current = current;
        this.cursor = cursor;
        this.hotbarButton = hotbarButton;
    }

    public Player getWhoClicked() {
        return who;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public ItemStack getCurrentItem() {
        return current;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }
}
