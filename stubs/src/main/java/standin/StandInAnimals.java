// Stand-in entity implementation behind the Bukkit API interfaces.
package standin;

import org.bukkit.entity.*;

import org.bukkit.Location;

public class StandInAnimals extends StandInLivingEntity implements Animals {
    public StandInAnimals(EntityType type, Location location) {
        super(type, location);
    }
}
