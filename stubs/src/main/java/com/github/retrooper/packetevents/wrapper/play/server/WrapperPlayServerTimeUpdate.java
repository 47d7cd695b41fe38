// Stand-in for the PacketEvents API (only the members the time-lock bridge uses).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A negative time of day tells the client to hold the clock still. */
public class WrapperPlayServerTimeUpdate extends PacketWrapper<WrapperPlayServerTimeUpdate> {
    private final WrapperPlayServerTimeUpdate source;
    private long worldAge;
    private long timeOfDay;

    /** Reads the packet of the event; setters write through to it, as a re-encode would. */
    public WrapperPlayServerTimeUpdate(PacketSendEvent event) {
        super(PacketType.Play.Server.TIME_UPDATE);
        this.source = (WrapperPlayServerTimeUpdate) event.packet();
        this.worldAge = source.worldAge;
        this.timeOfDay = source.timeOfDay;
    }

    public WrapperPlayServerTimeUpdate(long worldAge, long timeOfDay) {
        super(PacketType.Play.Server.TIME_UPDATE);
        this.source = null;
        this.worldAge = worldAge;
        this.timeOfDay = timeOfDay;
    }

    public long getWorldAge() {
        return worldAge;
    }

    public long getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
        if (source != null) {
            source.timeOfDay = timeOfDay;
        }
    }
}
