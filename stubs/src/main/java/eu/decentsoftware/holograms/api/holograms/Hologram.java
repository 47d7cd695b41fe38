// Stand-in for the DecentHolograms API: a named hologram kept in memory.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

import eu.decentsoftware.holograms.api.DHAPI;

public class Hologram {
    private final String name;
    private final Location location;
    private List<String> lines;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location.clone();
        this.lines = new ArrayList<>(lines);
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public List<String> lines() {
        return new ArrayList<>(lines);
    }

    public void setLines(List<String> lines) {
        this.lines = new ArrayList<>(lines);
    }

    public void delete() {
        DHAPI.removeHologram(name);
    }
}
