/*
 * Picks the time bridge at startup. When a plugin named packetevents is loaded and enabled, it
 * builds the PacketEvents bridge class by reflection and keeps it only if isAvailable returns
 * true. A missing plugin, an unavailable bridge, or a reflective or linkage failure each logs the
 * reason and returns a NoOpTimePacketBridge instead.
 */
package com.dalnenex.smpregions.compat.time;

import com.dalnenex.smpregions.SMPRegions;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class TimePacketBridgeFactory {

    private static final String PACKETEVENTS_PLUGIN_NAME = "packetevents";

    private TimePacketBridgeFactory() {
    }

    public static TimePacketBridge create(SMPRegions plugin) {
        Logger logger = plugin.getLogger();
        PluginManager pluginManager = Bukkit.getPluginManager();
        Plugin packetEvents = pluginManager.getPlugin(PACKETEVENTS_PLUGIN_NAME);

        if (packetEvents == null || !packetEvents.isEnabled()) {
            logger.info("PacketEvents not available; local time-lock visual/spawn simulation disabled. Global time-lock remains available.");
            return new NoOpTimePacketBridge();
        }

        try {
            // Naming the class as a string keeps PacketEvents types out of this class's own
            // references, so this factory still loads when PacketEvents is absent. Passing
            // initialize=true runs static initializers here, inside the try.
            Class<?> bridgeClass = Class.forName(
                "com.dalnenex.smpregions.integration.packetevents.PacketEventsTimePacketBridge",
                true,
                plugin.getClass().getClassLoader()
            );
            TimePacketBridge bridge = (TimePacketBridge) bridgeClass
                .getConstructor(SMPRegions.class)
                .newInstance(plugin);
            // A bridge that reports unavailable is closed before it is discarded.
            if (!bridge.isAvailable()) {
                bridge.close();
                logger.warning("PacketEvents time-lock bridge unavailable (server version above 1.21.11 or API initialization failure); local time-lock visual/spawn simulation disabled. Global time-lock remains available.");
                return new NoOpTimePacketBridge();
            }
            logger.info("PacketEvents time-lock bridge active.");
            return bridge;
        } catch (ReflectiveOperationException exception) {
            logReflectiveFailure(logger, exception);
            return new NoOpTimePacketBridge();
        } catch (LinkageError error) {
            logger.warning("PacketEvents time-lock bridge linkage failure (" + error + "); local time-lock visual/spawn simulation disabled. Global time-lock remains available.");
            return new NoOpTimePacketBridge();
        }
    }

    private static void logReflectiveFailure(Logger logger, ReflectiveOperationException exception) {
        // An exception thrown by the constructor arrives wrapped in InvocationTargetException, so
        // the cause's message is logged instead of the wrapper.
        if (exception instanceof InvocationTargetException && exception.getCause() != null) {
            logger.warning("PacketEvents time-lock bridge initialization failure: " + exception.getCause().getMessage());
            return;
        }

        logger.warning("PacketEvents time-lock bridge initialization failure (" + exception + "); local time-lock visual/spawn simulation disabled. Global time-lock remains available.");
    }
}
