// Stand-in for the Bukkit API. The cancel flag lives here; only events that implement
// Cancellable are treated as cancellable by the event bus.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
