package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.FoodLevelChangeEvent;

public final class HungerDecayRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public HungerDecayRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        if (plugin.hasBypass(player)) {
            return;
        }
        if (shouldCancel(player.getFoodLevel(), event.getFoodLevel(),
                resolve(player, "hunger-decay"), resolve(player, "natural-hunger-drain"))) {
            event.setCancelled(true);
        }
    }

    private FlagState resolve(Player player, String flagKey) {
        return plugin.playerStateService().resolveCachedPlayerFlag(player, player.getLocation(), flagKey,
                plugin.regionManager());
    }

    /**
     * Only a drop in food level is held; eating always goes through. Either flag on DENY holds it.
     */
    static boolean shouldCancel(int currentFood, int nextFood, FlagState hungerDecay, FlagState naturalDrain) {
        return nextFood < currentFood && (hungerDecay == FlagState.DENY || naturalDrain == FlagState.DENY);
    }
}
