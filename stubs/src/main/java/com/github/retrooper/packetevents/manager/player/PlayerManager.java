// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents.manager.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTimeUpdate;

/** Sends through the listeners and records the last time of day each player was shown. */
public class PlayerManager {
    private final EventManager events;
    private final Map<UUID, Long> shownTimeOfDay = new ConcurrentHashMap<>();

    public PlayerManager(EventManager events) {
        this.events = events;
    }

    public void sendPacket(Object player, PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(player, packet);
        events.callSend(event);
        if (packet instanceof WrapperPlayServerTimeUpdate && player instanceof Player) {
            shownTimeOfDay.put(((Player) player).getUniqueId(), ((WrapperPlayServerTimeUpdate) packet).getTimeOfDay());
        }
    }

    /** Stand-in only: the last time of day sent to the player (negative when held still), or null. */
    public Long shownTimeOfDay(UUID player) {
        return shownTimeOfDay.get(player);
    }
}
