// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final Player who;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, Player who, Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.who = who;
        this.newItems = new HashMap<>(newItems);
    }

    public InventoryView getView() {
        return view;
    }

    public Player getWhoClicked() {
        return who;
    }

    public Map<Integer, ItemStack> getNewItems() {
        // A changeable copy, where Bukkit gives an unmodifiable view.
        return new HashMap<>(newItems);
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }
}
