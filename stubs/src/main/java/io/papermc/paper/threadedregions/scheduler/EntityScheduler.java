// Stand-in for the Paper/Folia scheduler API: a task for an entity that is gone by then (a player
// who left, a removed entity) runs the retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    private boolean retired() {
        return entity instanceof Player ? !((Player) entity).isOnline() : !entity.isValid();
    }

    public boolean execute(Plugin plugin, Runnable task, Runnable retired, long delay) {
        return runDelayed(plugin, ignored -> task.run(), retired, delay) != null;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1L);
    }

    /** Null when the entity is already gone. */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (retired()) {
            return null;
        }
        return FoliaTasks.schedule(plugin, handle -> {
            if (retired()) {
                if (retired != null) {
                    retired.run();
                }
            } else {
                task.accept(handle);
            }
        }, false, delayTicks, -1L);
    }
}
