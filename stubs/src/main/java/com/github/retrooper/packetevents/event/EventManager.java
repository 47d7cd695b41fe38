// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon common = new PacketListenerCommon(listener, priority);
        listeners.add(common);
        return common;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    /** Stand-in only: passes an outgoing packet through the listeners, lowest priority first. */
    public void callSend(PacketSendEvent event) {
        List<PacketListenerCommon> ordered = new java.util.ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(PacketListenerCommon::getPriority));
        for (PacketListenerCommon common : ordered) {
            common.listener().onPacketSend(event);
        }
    }
}
