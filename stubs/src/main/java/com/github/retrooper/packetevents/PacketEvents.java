// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    /** Stand-in only: installed by the stand-in server, null when the plugin is absent. */
    public static void setAPI(PacketEventsAPI<?> value) {
        api = value;
    }
}
