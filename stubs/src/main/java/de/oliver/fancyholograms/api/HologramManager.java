// Stand-in for the FancyHolograms API: holograms live in memory only.
package de.oliver.fancyholograms.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import de.oliver.fancyholograms.api.data.HologramData;
import de.oliver.fancyholograms.api.hologram.Hologram;

public class HologramManager {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    public Hologram create(HologramData data) {
        return new Hologram(data);
    }

    public void addHologram(Hologram hologram) {
        holograms.put(hologram.getData().getName(), hologram);
    }

    public Optional<Hologram> getHologram(String name) {
        return Optional.ofNullable(holograms.get(name));
    }

    public void removeHologram(Hologram hologram) {
        holograms.remove(hologram.getData().getName(), hologram);
    }

    /** Stand-in only: every hologram now shown. */
    public List<Hologram> all() {
        return new ArrayList<>(holograms.values());
    }
}
