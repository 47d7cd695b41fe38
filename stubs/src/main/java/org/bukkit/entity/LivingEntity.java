// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    boolean isGliding();

    void setGliding(boolean gliding);
}
