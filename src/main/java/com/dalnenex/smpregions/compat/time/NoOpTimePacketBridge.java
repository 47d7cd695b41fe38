package com.dalnenex.smpregions.compat.time;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Fallback used when PacketEvents cannot back the time lock; isAvailable reports false and every
 * other call does nothing.
 */
public final class NoOpTimePacketBridge implements TimePacketBridge {
    NoOpTimePacketBridge() {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void applyLockedTime(Player player, long timeOfDay) {
        // Optional compatibility not available.
    }

    @Override
    public void restoreWorldTime(Player player) {
        // Optional compatibility not available.
    }

    @Override
    public void clear(UUID playerId) {
        // Optional compatibility not available.
    }

    @Override
    public void close() {
        // Nothing to close.
    }
}
