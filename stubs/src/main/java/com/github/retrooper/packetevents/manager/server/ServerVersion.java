// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents.manager.server;

public enum ServerVersion {
    V_1_21_4, V_1_21_11, V_26_1;

    public boolean isNewerThan(ServerVersion other) {
        return compareTo(other) > 0;
    }
}
