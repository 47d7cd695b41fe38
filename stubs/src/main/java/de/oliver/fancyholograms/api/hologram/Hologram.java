// Stand-in for the FancyHolograms API.
package de.oliver.fancyholograms.api.hologram;

import de.oliver.fancyholograms.api.data.HologramData;

public class Hologram {
    private final HologramData data;

    public Hologram(HologramData data) {
        this.data = data;
    }

    public HologramData getData() {
        return data;
    }

    /**
     * Empty in this stub, unlike FancyHolograms, which queues a refresh for viewers.
     */
    public void queueUpdate() {
    }
}
