// Stand-in for the Bukkit API (no handler list of its own, as in Paper).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class EntityKnockbackByEntityEvent extends EntityKnockbackEvent {
    private final Entity source;

    public EntityKnockbackByEntityEvent(Entity entity, Entity source, Cause cause, Vector knockback) {
        super(entity, cause, knockback);
        this.source = source;
    }

    public Entity getSourceEntity() {
        return source;
    }
}
