package com.dalnenex.smpregions.integration.packetevents;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.compat.time.TimePacketBridge;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTimeUpdate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Shows each locked player a fixed time of day by rewriting the time packets the server sends
 * them. Loaded by name from TimePacketBridgeFactory only when PacketEvents is enabled, so nothing
 * else links to PacketEvents. Newer servers than 1.21.11 are left to the no-op bridge.
 */
public final class PacketEventsTimePacketBridge implements TimePacketBridge {
    private final Map<UUID, Long> lockedTimes = new ConcurrentHashMap<>();
    private final boolean available;
    private volatile PacketListenerCommon listener;

    public PacketEventsTimePacketBridge(SMPRegions plugin) {
        boolean ready = false;
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            ready = api != null && api.isInitialized()
                    && !api.getServerManager().getVersion().isNewerThan(ServerVersion.V_1_21_11);
            if (ready) {
                listener = api.getEventManager().registerListener(new PacketListener() {
                    @Override
                    public void onPacketSend(PacketSendEvent event) {
                        rewrite(event);
                    }
                }, PacketListenerPriority.NORMAL);
            }
        } catch (Throwable failure) {
            // The factory falls back to the no-op bridge when this one is unavailable.
            plugin.getLogger().warning("PacketEvents time-lock bridge could not start: " + failure);
            ready = false;
        }
        this.available = ready;
    }

    /**
     * The client holds its clock still when the time of day is negative. Zero has no negative, so
     * a whole day stands in for it.
     */
    static long frozen(long timeOfDay) {
        long time = Math.floorMod(timeOfDay, 24000L);
        return -(time == 0L ? 24000L : time);
    }

    private void rewrite(PacketSendEvent event) {
        if (event.getPacketType() != PacketType.Play.Server.TIME_UPDATE) {
            return;
        }
        Object target = event.getPlayer();
        Long locked = target instanceof Player ? lockedTimes.get(((Player) target).getUniqueId()) : null;
        if (locked == null) {
            return;
        }
        WrapperPlayServerTimeUpdate packet = new WrapperPlayServerTimeUpdate(event);
        packet.setTimeOfDay(frozen(locked));
        event.markForReEncode(true);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void applyLockedTime(Player player, long timeOfDay) {
        lockedTimes.put(player.getUniqueId(), timeOfDay);
        send(player, frozen(timeOfDay));
    }

    @Override
    public void restoreWorldTime(Player player) {
        if (lockedTimes.remove(player.getUniqueId()) != null) {
            send(player, player.getWorld().getTime());
        }
    }

    @Override
    public void clear(UUID playerId) {
        lockedTimes.remove(playerId);
    }

    @Override
    public void close() {
        PacketListenerCommon registered = listener;
        listener = null;
        if (registered != null && PacketEvents.getAPI() != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(registered);
        }
        lockedTimes.clear();
    }

    private void send(Player player, long timeOfDay) {
        World world = player.getWorld();
        if (available && world != null) {
            PacketEvents.getAPI().getPlayerManager().sendPacket(player,
                    new WrapperPlayServerTimeUpdate(world.getFullTime(), timeOfDay));
        }
    }
}
