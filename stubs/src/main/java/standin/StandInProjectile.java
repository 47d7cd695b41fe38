// Stand-in entity implementation behind the Bukkit API interfaces.
package standin;

import org.bukkit.entity.*;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class StandInProjectile extends StandInEntity implements Projectile {
    private ProjectileSource shooter;

    public StandInProjectile(EntityType type, Location location, ProjectileSource shooter) {
        super(type, location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
