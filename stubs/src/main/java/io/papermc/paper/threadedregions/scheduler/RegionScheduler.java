// Stand-in for the Paper/Folia scheduler API: one stand-in region, the tick loop.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {
    /**
     * World and chunk are ignored here; Folia runs the task on the region thread that owns that
     * chunk.
     */
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        FoliaTasks.schedule(plugin, ignored -> task.run(), false, 1L, -1L);
    }

    public void execute(Plugin plugin, Location location, Runnable task) {
        FoliaTasks.schedule(plugin, ignored -> task.run(), false, 1L, -1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return FoliaTasks.schedule(plugin, task, false, delayTicks, -1L);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
            long initialDelayTicks, long periodTicks) {
        return FoliaTasks.schedule(plugin, task, false, initialDelayTicks, periodTicks);
    }
}
