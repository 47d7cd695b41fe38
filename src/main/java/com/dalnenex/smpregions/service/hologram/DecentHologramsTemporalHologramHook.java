/*
 * Drives the DecentHolograms API purely through reflection, so this class can load without that
 * plugin present. The constructor resolves the API classes and methods once. The hook counts as
 * available only when the get, create and set-lines methods were found; the three deletion routes
 * are optional. createOrUpdate and delete call static API methods and swallow every reflective
 * failure, reporting it as false or ignoring it.
 */
package com.dalnenex.smpregions.service.hologram;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;

public final class DecentHologramsTemporalHologramHook implements TemporalHologramHook {

    private final boolean available;
    private final Class<?> dhApiClass;
    private final Class<?> hologramClass;

    private final Method createHologramMethod;
    private final Method getHologramMethod;
    private final Method setHologramLinesMethod;
    private final Method removeByNameMethod;
    private final Method deleteByNameMethod;
    private final Method deleteInstanceMethod;

    /**
     * Values are gathered in locals and assigned once after the try, so every final field is set
     * even when a class is missing and Class.forName throws; in that case the hook stays
     * unavailable.
     */
    public DecentHologramsTemporalHologramHook() {
        boolean available = false;
        Class<?> apiClass = null;
        Class<?> hologramClass = null;
        Method createHologram = null;
        Method getHologram = null;
        Method setHologramLines = null;
        Method removeByName = null;
        Method deleteByName = null;
        Method deleteInstance = null;
        try {
            apiClass = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            hologramClass = Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram");
            // Any method the helper cannot find comes back null instead of throwing, so one
            // missing method does not stop the others from being resolved.
            createHologram = method(apiClass, "createHologram", String.class, Location.class, boolean.class, List.class);
            getHologram = method(apiClass, "getHologram", String.class);
            setHologramLines = method(apiClass, "setHologramLines", hologramClass, List.class);
            removeByName = method(apiClass, "removeHologram", String.class);
            deleteByName = method(apiClass, "deleteHologram", String.class);
            deleteInstance = method(hologramClass, "delete");
            available = createHologram != null && getHologram != null && setHologramLines != null;
        } catch (Exception ignored) {
        }
        this.available = available;
        this.dhApiClass = apiClass;
        this.hologramClass = hologramClass;
        this.createHologramMethod = createHologram;
        this.getHologramMethod = getHologram;
        this.setHologramLinesMethod = setHologramLines;
        this.removeByNameMethod = removeByName;
        this.deleteByNameMethod = deleteByName;
        this.deleteInstanceMethod = deleteInstance;
    }

    @Override
    public String name() {
        return "DecentHolograms";
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public boolean createOrUpdate(String hologramId, Location location, String line) {
        // A null id or location returns false without touching the API.
        if (!this.available || this.dhApiClass == null || hologramId == null || location == null) {
            return false;
        }
        try {
            // A null line becomes an empty string, and the hologram always gets exactly one line.
            final List<String> lines = Collections.singletonList(line == null ? "" : line);
            // Looks the id up first: unknown ids are created with the boolean argument false,
            // known ones have their lines replaced, and both paths return true.
            Object existing = this.getHologramMethod.invoke(null, hologramId);
            if (existing == null) {
                this.createHologramMethod.invoke(null, hologramId, location, Boolean.FALSE, lines);
            } else {
                this.setHologramLinesMethod.invoke(null, existing, lines);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void delete(String hologramId) {
        if (!this.available || hologramId == null) {
            return;
        }
        try {
            // Deletion routes are tried in a fixed order: removeHologram, then deleteHologram,
            // then fetching the instance and calling its delete. Only the first route that was
            // resolved is used, and if it fails the next route is not tried.
            if (this.removeByNameMethod != null) {
                this.removeByNameMethod.invoke(null, hologramId);
                return;
            }
            if (this.deleteByNameMethod != null) {
                this.deleteByNameMethod.invoke(null, hologramId);
                return;
            }
            if (this.deleteInstanceMethod != null && this.getHologramMethod != null) {
                Object existing = this.getHologramMethod.invoke(null, hologramId);
                if (existing != null) {
                    this.deleteInstanceMethod.invoke(existing);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * getMethod sees only public methods, including inherited ones; a null owner or any lookup
     * exception yields null.
     */
    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        if (owner == null) {
            return null;
        }
        try {
            return owner.getMethod(name, parameterTypes);
        } catch (Exception ignored) {
            return null;
        }
    }
}
