/*
 * Limits how often a given player receives a given message by remembering, per player and message
 * key, the time of the last allowed send. tryAcquire makes the decision atomically in a concurrent
 * map, and sendRateLimited uses it with the default cooldown before handing the message to the
 * text bridge.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.text.TextBridge;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

public final class ActionMessageThrottle {
    private final Map<String, Long> lastSendByPlayerAndKey = new ConcurrentHashMap<String, Long>();
    private final long defaultCooldownMillis;

    public ActionMessageThrottle(long defaultCooldownMillis) {
        // A negative cooldown is treated as 0, which means no waiting between sends.
        this.defaultCooldownMillis = Math.max(0L, defaultCooldownMillis);
    }

    public boolean tryAcquire(UUID playerUuid, final String messageKey, final long cooldownMillis) {
        if (playerUuid == null || messageKey == null) {
            return false;
        }

        final long effectiveCooldown = Math.max(0L, cooldownMillis);
        final long now = System.currentTimeMillis();
        final String throttleKey = playerUuid.toString() + ':' + messageKey;
        final boolean[] acquired = new boolean[1];
        // compute runs atomically per key, so two threads racing on the same player and message
        // cannot both pass. A refused call keeps the old timestamp, so the window counts from the
        // last allowed send: with a 2000 ms cooldown and a send at 1000, a call at 2500 is refused
        // and one at 3000 passes.
        this.lastSendByPlayerAndKey.compute(throttleKey, new BiFunction<String, Long, Long>() {
            @Override
            public Long apply(String key, Long lastSent) {
                if (lastSent != null && now - lastSent.longValue() < effectiveCooldown) {
                    return lastSent;
                }
                acquired[0] = true;
                return Long.valueOf(now);
            }
        });
        // The call succeeded only if this call stored its timestamp. Comparing timestamps would
        // also pass a second call made within the same millisecond.
        return acquired[0];
    }

    public void sendRateLimited(Player player, TextBridge textBridge, String messageKey) {
        sendRateLimited(player, textBridge, messageKey, Collections.<String, String>emptyMap());
    }

    public void sendRateLimited(Player player, TextBridge textBridge, String messageKey, Map<String, String> placeholders) {
        if (player == null || textBridge == null || messageKey == null) {
            return;
        }

        if (!tryAcquire(player.getUniqueId(), messageKey, this.defaultCooldownMillis)) {
            return;
        }

        if (placeholders == null || placeholders.isEmpty()) {
            textBridge.sendMessage(player, messageKey);
            return;
        }

        textBridge.sendMessage(player, messageKey, placeholders);
    }
}
