// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** An outgoing packet, carried as the wrapper the sender built. */
public class PacketSendEvent {
    private final Object player;
    private final PacketWrapper<?> packet;
    private boolean reEncode;

    public PacketSendEvent(Object player, PacketWrapper<?> packet) {
        this.player = player;
        this.packet = packet;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketTypeData();
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    public boolean needsReEncode() {
        return reEncode;
    }

    /** Stand-in only: the packet as sent. */
    public PacketWrapper<?> packet() {
        return packet;
    }
}
