// Stand-in for the Bukkit API. It declares its own handler list, which the by-entity subclass
// shares, so a handler registered for either receives both.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.util.Vector;

public class EntityKnockbackEvent extends EntityEvent implements Cancellable {
    public enum Cause {
        DAMAGE, ENTITY_ATTACK, EXPLOSION, SHIELD_BLOCK, SWEEP_ATTACK, WIND_CHARGE, UNKNOWN
    }

    private final Cause cause;
    private Vector finalKnockback;

    public EntityKnockbackEvent(Entity entity, Cause cause, Vector knockback) {
        super(entity);
        this.cause = cause;
        this.finalKnockback = knockback;
    }

    public static Object getHandlerList() {
        return EntityKnockbackEvent.class;
    }

    public Cause getCause() {
        return cause;
    }

    public Vector getFinalKnockback() {
        return finalKnockback;
    }

    public void setFinalKnockback(Vector knockback) {
        finalKnockback = knockback;
    }
}
