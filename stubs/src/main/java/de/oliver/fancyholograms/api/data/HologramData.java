// Stand-in for the FancyHolograms API.
package de.oliver.fancyholograms.api.data;

import org.bukkit.Location;

public class HologramData {
    private final String name;
    private final Location location;
    private boolean persistent = true;

    public HologramData(String name, Location location) {
        this.name = name;
        this.location = location.clone();
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
