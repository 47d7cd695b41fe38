// Stand-in for the Bukkit API: ender pearls, tridents, wind charges and the rest, told apart by type.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();

    void setShooter(ProjectileSource shooter);
}
