// Stand-in for the DecentHolograms API: holograms live in memory only.
package eu.decentsoftware.holograms.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

import eu.decentsoftware.holograms.api.holograms.Hologram;

public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    private DHAPI() {
    }

    /**
     * saveToFile is ignored here and nothing is written, whereas DecentHolograms saves the
     * hologram to its file when the flag is true.
     */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) {
            throw new IllegalArgumentException("Hologram " + name + " already exists");
        }
        Hologram hologram = new Hologram(name, location, lines);
        HOLOGRAMS.put(name, hologram);
        return hologram;
    }

    public static Hologram getHologram(String name) {
        return HOLOGRAMS.get(name);
    }

    public static void setHologramLines(Hologram hologram, List<String> lines) {
        hologram.setLines(lines);
    }

    public static void removeHologram(String name) {
        HOLOGRAMS.remove(name);
    }

    /** Stand-in only: every hologram now shown. */
    public static List<Hologram> all() {
        return new ArrayList<>(HOLOGRAMS.values());
    }

    /** Stand-in only: forgets every hologram, as a fresh install. */
    public static void clear() {
        HOLOGRAMS.clear();
    }
}
