// Stand-in entity implementation behind the Bukkit API interfaces.
package standin;

import org.bukkit.entity.*;

import org.bukkit.Location;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private double health = 20.0;
    private boolean gliding;

    public StandInLivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected StandInLivingEntity(EntityType type, java.util.UUID uniqueId, Location location) {
        super(type, uniqueId, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        }
        this.health = health;
    }

    /**
     * Fixed at 20 here, whereas Bukkit reads the entity's max-health attribute.
     */
    public double getMaxHealth() {
        return 20.0;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }
}
