// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents.event;

public class PacketListenerCommon {
    private final PacketListener listener;
    private final PacketListenerPriority priority;

    public PacketListenerCommon(PacketListener listener, PacketListenerPriority priority) {
        this.listener = listener;
        this.priority = priority;
    }

    public PacketListener listener() {
        return listener;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }
}
