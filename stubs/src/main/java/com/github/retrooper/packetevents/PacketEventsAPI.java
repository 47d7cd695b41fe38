// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.manager.server.ServerVersion;

public class PacketEventsAPI<T> {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager(eventManager);
    private final ServerManager serverManager;

    public PacketEventsAPI(ServerVersion version) {
        this.serverManager = new ServerManager(version);
    }

    /**
     * Always true in this stub, unlike PacketEvents, where it reports whether the library has been
     * initialised.
     */
    public boolean isInitialized() {
        return true;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }
}
