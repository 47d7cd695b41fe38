/*
 * Binds to the FancyHolograms API through reflection, looking up the plugin singleton and the
 * hologram manager methods once in the constructor. Each call asks the plugin for its manager
 * again. It then either updates an existing hologram's text or builds new non-persistent text
 * hologram data and registers it. Reflective failures are swallowed, so an unavailable or failing
 * backend only shows up as a false result or a silent no-op.
 */
package com.dalnenex.smpregions.service.hologram;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;

public final class FancyHologramsTemporalHologramHook implements TemporalHologramHook {

    private final boolean available;
    private final Object pluginInstance;
    private final Method getHologramManagerMethod;
    private final Method createMethod;
    private final Method addHologramMethod;
    private final Method getHologramMethod;
    private final Method removeHologramMethod;

    public FancyHologramsTemporalHologramHook() {
        boolean available = false;
        Object plugin = null;
        Method getManager = null;
        Method create = null;
        Method addHologram = null;
        Method getHologram = null;
        Method removeHologram = null;
        try {
            Class<?> fancyPluginClass = Class.forName("de.oliver.fancyholograms.api.FancyHologramsPlugin");
            Class<?> hologramManagerClass = Class.forName("de.oliver.fancyholograms.api.HologramManager");
            Class<?> hologramClass = Class.forName("de.oliver.fancyholograms.api.hologram.Hologram");
            // Loaded only to confirm the class exists; a ClassNotFoundException here leaves the
            // hook unavailable.
            Class.forName("de.oliver.fancyholograms.api.data.TextHologramData");
            Class<?> hologramDataClass = Class.forName("de.oliver.fancyholograms.api.data.HologramData");

            plugin = fancyPluginClass.getMethod("get").invoke(null);
            getManager = fancyPluginClass.getMethod("getHologramManager");
            create = hologramManagerClass.getMethod("create", hologramDataClass);
            addHologram = hologramManagerClass.getMethod("addHologram", hologramClass);
            getHologram = hologramManagerClass.getMethod("getHologram", String.class);
            removeHologram = hologramManagerClass.getMethod("removeHologram", hologramClass);

            // Because getMethod throws rather than returning null, this is true exactly when every
            // lookup and the get() call above completed.
            available = create != null && addHologram != null && getHologram != null && removeHologram != null;
        } catch (Exception ignored) {
        }
        this.available = available;
        this.pluginInstance = plugin;
        this.getHologramManagerMethod = getManager;
        this.createMethod = create;
        this.addHologramMethod = addHologram;
        this.getHologramMethod = getHologram;
        this.removeHologramMethod = removeHologram;
    }

    @Override
    public String name() {
        return "FancyHolograms";
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public boolean createOrUpdate(String hologramId, Location location, String line) {
        // Ids and locations are not checked here; any exception caused by a bad argument is caught
        // and reported as false.
        if (!this.available) {
            return false;
        }
        try {
            Object manager = this.getHologramManagerMethod.invoke(this.pluginInstance);
            // getHologram is expected to return an Optional; if it returns anything else, the cast
            // fails and false is returned.
            Optional<?> existingOpt = (Optional<?>) this.getHologramMethod.invoke(manager, hologramId);
            if (existingOpt != null && existingOpt.isPresent()) {
                Object hologram = existingOpt.get();
                Object data = hologram.getClass().getMethod("getData").invoke(hologram);
                Class<?> textHologramDataClass = Class.forName("de.oliver.fancyholograms.api.data.TextHologramData");
                // Only text holograms are updated and then queued for refresh; an existing
                // hologram with other data is left unchanged, but the call still returns true.
                if (textHologramDataClass.isInstance(data)) {
                    textHologramDataClass.getMethod("setText", List.class).invoke(data, Collections.singletonList(line));
                    hologram.getClass().getMethod("queueUpdate").invoke(hologram);
                }
                return true;
            }

            final Class<?> textHologramDataClass = Class.forName("de.oliver.fancyholograms.api.data.TextHologramData");
            final Class<?> hologramDataClass = Class.forName("de.oliver.fancyholograms.api.data.HologramData");
            // New holograms use the id as their name, carry the single line, and are marked
            // non-persistent before being created and added to the manager; a null result from
            // create is not added but still returns true.
            Object data = textHologramDataClass.getConstructor(String.class, Location.class).newInstance(hologramId, location);
            textHologramDataClass.getMethod("setText", List.class).invoke(data, Collections.singletonList(line));
            hologramDataClass.getMethod("setPersistent", boolean.class).invoke(data, false);
            Object hologram = this.createMethod.invoke(manager, data);
            if (hologram != null) {
                this.addHologramMethod.invoke(manager, hologram);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void delete(String hologramId) {
        // Does nothing when the hook is unavailable or the id is not registered; errors are
        // ignored.
        if (!this.available || this.removeHologramMethod == null) {
            return;
        }
        try {
            Object manager = this.getHologramManagerMethod.invoke(this.pluginInstance);
            Optional<?> existingOpt = (Optional<?>) this.getHologramMethod.invoke(manager, hologramId);
            if (existingOpt != null && existingOpt.isPresent()) {
                this.removeHologramMethod.invoke(manager, existingOpt.get());
            }
        } catch (Exception ignored) {
        }
    }
}
