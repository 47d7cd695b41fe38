// Stand-in for the Bukkit API (implemented by standin.StandInPlayer).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, CommandSender, OfflinePlayer, InventoryHolder {
    @Override
    String getName();

    String getDisplayName();

    boolean isSneaking();

    String getLocale();

    GameMode getGameMode();

    void setGameMode(GameMode gameMode);

    int getFoodLevel();

    void setFoodLevel(int foodLevel);

    float getSaturation();

    void setSaturation(float saturation);

    @Override
    PlayerInventory getInventory();
}
