/*
 * Per-player calls to lock or restore a player's time of day, plus per-player cleanup and close;
 * the factory keeps an implementation only if isAvailable returns true.
 */
package com.dalnenex.smpregions.compat.time;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface TimePacketBridge {

    boolean isAvailable();

    void applyLockedTime(Player player, long timeOfDay);

    void restoreWorldTime(Player player);

    void clear(UUID playerId);

    void close();
}
