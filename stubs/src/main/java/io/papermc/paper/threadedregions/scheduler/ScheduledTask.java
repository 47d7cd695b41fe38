// Stand-in for the Paper/Folia scheduler API: a task of the stand-in tick loop.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class ScheduledTask {
    public enum CancelledState {
        CANCELLED_BY_CALLER, ALREADY_EXECUTED
    }

    private final Plugin owner;
    private volatile BukkitTask task;

    ScheduledTask(Plugin owner) {
        this.owner = owner;
    }

    void bind(BukkitTask task) {
        this.task = task;
    }

    public Plugin getOwningPlugin() {
        return owner;
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public CancelledState cancel() {
        if (task != null) {
            task.cancel();
        }
        // Fixed here even for a finished or cancelled task; Paper reports other states then.
        return CancelledState.CANCELLED_BY_CALLER;
    }
}
