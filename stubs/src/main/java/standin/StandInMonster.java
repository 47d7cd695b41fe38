// Stand-in entity implementation behind the Bukkit API interfaces.
package standin;

import org.bukkit.entity.*;

import org.bukkit.Location;

public class StandInMonster extends StandInLivingEntity implements Monster {
    public StandInMonster(EntityType type, Location location) {
        super(type, location);
    }
}
