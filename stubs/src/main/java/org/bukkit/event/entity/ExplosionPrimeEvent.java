// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    /**
     * Radius and fire are dropped in this stub; Bukkit keeps both.
     */
    public ExplosionPrimeEvent(Entity entity, float radius, boolean fire) {
        super(entity);
    }
}
