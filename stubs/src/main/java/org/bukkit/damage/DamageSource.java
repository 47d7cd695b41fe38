// Stand-in for the Bukkit API.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/**
 * Bukkit makes this an interface built via DamageSource.builder.
 */
public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageType getDamageType() {
        return type;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Entity getCausingEntity() {
        return causingEntity;
    }
}
