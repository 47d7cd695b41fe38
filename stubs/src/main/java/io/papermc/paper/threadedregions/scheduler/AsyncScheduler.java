// Stand-in for the Paper/Folia scheduler API: times are turned into ticks of 50 ms, rounded up.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return FoliaTasks.schedule(plugin, task, true, 1L, -1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return FoliaTasks.schedule(plugin, task, true, ticks(delay, unit), -1L);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (initialDelay < 0 || period <= 0) {
            throw new IllegalArgumentException("Initial delay must be at least 0 and period more than 0");
        }
        return FoliaTasks.schedule(plugin, task, true, ticks(initialDelay, unit), ticks(period, unit));
    }

    public void cancelTasks(Plugin plugin) {
        Bukkit.getScheduler().cancelFoliaTasks(plugin, true);
    }

    private static long ticks(long time, TimeUnit unit) {
        // Rounds up to whole 50 ms ticks, at least one (120 ms gives 3, 0 gives 1); Paper times
        // async tasks by the clock instead.
        return Math.max(1L, (unit.toMillis(time) + 49L) / 50L);
    }
}
