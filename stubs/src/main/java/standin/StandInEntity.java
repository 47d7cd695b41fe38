// Stand-in entity implementation behind the Bukkit API interfaces.
package standin;

import org.bukkit.entity.*;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    private final EntityType type;
    private final UUID uniqueId;
    private Location location;
    private Vector velocity = new Vector();
    private float fallDistance;
    private boolean removed;
    private final EntityScheduler scheduler = new EntityScheduler(this);

    public StandInEntity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    public StandInEntity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return type.name();
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Teleport always succeeds here and fires no event, whereas on a real server a teleport can be
     * cancelled and return false.
     */
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // The future is already complete when returned; a real server may complete it later.
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public void remove() {
        removed = true;
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }
}
