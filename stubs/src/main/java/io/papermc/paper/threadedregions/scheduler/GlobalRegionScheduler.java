// Stand-in for the Paper/Folia scheduler API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    public void execute(Plugin plugin, Runnable task) {
        run(plugin, ignored -> task.run());
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return FoliaTasks.schedule(plugin, task, false, 1L, -1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return FoliaTasks.schedule(plugin, task, false, delayTicks, -1L);
    }

    /**
     * Period -1 gives a single run here, while Folia throws for any period under one tick.
     */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return FoliaTasks.schedule(plugin, task, false, initialDelayTicks, periodTicks);
    }

    public void cancelTasks(Plugin plugin) {
        Bukkit.getScheduler().cancelFoliaTasks(plugin, false);
    }
}
