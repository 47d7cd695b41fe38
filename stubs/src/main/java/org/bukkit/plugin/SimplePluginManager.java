// Stand-in for the Bukkit API: the plugin registry and the event bus. A handler registered for an
// event class receives every event that is an instance of it, ordered by priority, then by
// registration. As in Bukkit, a subclass of a class that declares getHandlerList() shares that
// class's handlers, and handlers registered above that class never see it.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class SimplePluginManager implements PluginManager {
    private static final class Handler {
        private final Class<?> eventClass;
        private final Listener listener;
        private final EventPriority priority;
        private final EventExecutor executor;
        private final Plugin plugin;
        private final boolean ignoreCancelled;

        private Handler(Class<?> eventClass, Listener listener, EventPriority priority, EventExecutor executor,
                Plugin plugin, boolean ignoreCancelled) {
            this.eventClass = eventClass;
            this.listener = listener;
            this.priority = priority;
            this.executor = executor;
            this.plugin = plugin;
            this.ignoreCancelled = ignoreCancelled;
        }
    }

    private final Logger logger;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public SimplePluginManager(Logger logger) {
        this.logger = logger;
    }

    /** Stand-in only: makes a plugin known by its name. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public void removePlugin(Plugin plugin) {
        plugins.remove(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class count here; Bukkit also picks up
        // inherited public handlers.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // Skipped without a word, where Bukkit logs an invalid handler signature.
                continue;
            }
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, annotation.priority(),
                    (target, event) -> {
                        try {
                            method.invoke(target, event);
                        } catch (InvocationTargetException failure) {
                            throw new EventException(failure.getCause());
                        } catch (IllegalAccessException failure) {
                            throw new EventException(failure);
                        }
                    }, plugin, annotation.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here instead.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Class<?> owner = handlerListOwner(event);
        // An event with no getHandlerList anywhere up its chain is accepted here under its own
        // class, where Bukkit refuses to register it.
        handlers.add(new Handler(owner != null ? owner : event, listener, priority, executor, plugin,
                ignoreCancelled));
    }

    private static Class<?> handlerListOwner(Class<?> event) {
        for (Class<?> type = event; type != null; type = type.getSuperclass()) {
            try {
                type.getDeclaredMethod("getHandlerList");
                return type;
            } catch (NoSuchMethodException notHere) {
                // keep looking up the chain
            }
        }
        return null;
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    public void callEvent(Event event) {
        Class<?> owner = handlerListOwner(event.getClass());
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.eventClass.isInstance(event)
                    && (owner == null || owner.isAssignableFrom(handler.eventClass))) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.executor.execute(handler.listener, event);
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getName(), failure instanceof EventException && failure.getCause() != null
                        ? failure.getCause() : failure);
            }
        }
    }
}
