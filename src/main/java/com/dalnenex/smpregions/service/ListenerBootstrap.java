/*
 * Registers event listeners with the server's plugin manager. It takes either an instance the
 * caller already built, or a class name that it loads and constructs with the plugin. On the
 * optional path, failures are reported as false plus an info log line instead of an exception.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;

import java.lang.reflect.Constructor;

import org.bukkit.event.Listener;

public final class ListenerBootstrap {
    private final SMPRegions plugin;

    public ListenerBootstrap(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers the listener's handlers under this plugin.
     */
    public void registerRequired(Listener listener) {
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * Loads a listener by class name and registers it; classes missing on this
     * server version are skipped instead of failing.
     */
    public boolean registerOptional(String fqcn) {
        try {
            Class<?> listenerClass = Class.forName(fqcn);
            // A class that loads but is not a Listener is rejected before any constructor lookup.
            if (!Listener.class.isAssignableFrom(listenerClass)) {
                plugin.getLogger().info("Skipping optional listener: " + fqcn + " (Not a Listener)");
                return false;
            }
            // The class needs a public constructor taking exactly SMPRegions. If it has none,
            // getConstructor throws and the listener is skipped.
            Constructor<?> constructor = listenerClass.getConstructor(SMPRegions.class);
            Listener listener = (Listener) constructor.newInstance(plugin);
            registerRequired(listener);
            return true;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().info("Skipping optional listener: " + fqcn + " (" + simpleReason(exception) + ")");
            return false;
        } catch (LinkageError exception) {
            plugin.getLogger().info("Skipping optional listener: " + fqcn + " (" + simpleReason(exception) + ")");
            return false;
        }
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank.
     */
    private String simpleReason(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return throwable.getClass().getSimpleName();
        }
        return message;
    }
}
