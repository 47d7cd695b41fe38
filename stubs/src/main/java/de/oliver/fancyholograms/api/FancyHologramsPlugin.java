// Stand-in for the FancyHolograms API: one manager, replaced on each stand-in install.
package de.oliver.fancyholograms.api;

public final class FancyHologramsPlugin {
    private static FancyHologramsPlugin instance = new FancyHologramsPlugin();

    private final HologramManager manager = new HologramManager();

    public static FancyHologramsPlugin get() {
        return instance;
    }

    public HologramManager getHologramManager() {
        return manager;
    }

    /** Stand-in only: a fresh install with no holograms. */
    public static void reset() {
        instance = new FancyHologramsPlugin();
    }
}
