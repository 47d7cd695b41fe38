// Stand-in for the Paper/Folia scheduler API: what the four schedulers share. Folia refuses
// delays and periods under one tick and plugins that are not enabled; so does this.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class FoliaTasks {
    private FoliaTasks() {
    }

    static ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, boolean async, long delay, long period) {
        if (delay < 1 || period == 0 || period < -1) {
            throw new IllegalArgumentException("Delay and period must be at least 1 tick");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        ScheduledTask handle = new ScheduledTask(plugin);
        handle.bind(Bukkit.getScheduler().foliaTask(plugin, () -> task.accept(handle), async, delay, period));
        return handle;
    }
}
