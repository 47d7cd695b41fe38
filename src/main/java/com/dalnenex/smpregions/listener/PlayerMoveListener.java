/*
 * Enforces the "use-elytra" flag as players move between blocks. The handler runs at MONITOR,
 * after other listeners, and only when settings enable move-event tracking; moves within one block
 * are ignored. On each block change the player's cached flag results are invalidated before the
 * mobility bypass is checked, so the cache is refreshed even for bypassing players. Gliding is
 * read and stopped through LivingEntity methods looked up once by reflection at class load. If a
 * lookup fails, that field is null and the matching check does nothing.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class PlayerMoveListener implements Listener {
    private static final Method IS_GLIDING = method("org.bukkit.entity.LivingEntity", "isGliding");
    private static final Method SET_GLIDING = method("org.bukkit.entity.LivingEntity", "setGliding", boolean.class);
    private final SMPRegions plugin;

    public PlayerMoveListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.settings().usePlayerMoveEvent()) {
            return;
        }
        if (event.getFrom() == null || event.getTo() == null) {
            return;
        }
        // Compares block coordinates only: moving from x 10.2 to 10.9 stays in block 10 and
        // returns early, while moving from 10.9 to 11.0 crosses into block 11 and continues.
        if (sameBlock(event)) {
            return;
        }

        Player player = event.getPlayer();
        plugin.playerStateService().invalidateResolvedFlags(player);
        if (plugin.hasMobilityBypass(player)) {
            return;
        }

        // The flag is resolved at the destination, so a glider crossing into a denied block is
        // stopped on that very move.
        if (plugin.playerStateService().resolveCachedPlayerFlag(player, event.getTo(), "use-elytra", plugin.regionManager()) == FlagState.DENY
                && isGliding(player)) {
            stopGliding(player);
            plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(), "messages.denied-elytra");
        }
    }

    private boolean sameBlock(PlayerMoveEvent event) {
        return event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ();
    }

    private boolean isGliding(Player player) {
        if (IS_GLIDING == null) {
            return false;
        }
        try {
            Object result = IS_GLIDING.invoke(player);
            // A null or non-Boolean result, or any failure during the call, counts as not gliding.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Elytra deny enforcement. Stops gliding through
     * {@code LivingEntity#setGliding(false)}, looked up reflectively.
     */
    private void stopGliding(Player player) {
        if (SET_GLIDING == null) {
            return;
        }
        try {
            SET_GLIDING.invoke(player, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null instead of throwing when the class or method is absent, and the callers treat
     * null as the feature being unavailable.
     */
    private static Method method(String ownerClass, String name, Class<?>... parameters) {
        try {
            return Class.forName(ownerClass).getMethod(name, parameters);
        } catch (Exception ignored) {
            return null;
        }
    }
}
