// Stand-in for the Bukkit API (implemented by standin.StandInEntity).
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    String getName();

    Server getServer();

    Location getLocation();

    World getWorld();

    boolean teleport(Location target);

    CompletableFuture<Boolean> teleportAsync(Location target);

    EntityScheduler getScheduler();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    float getFallDistance();

    void setFallDistance(float fallDistance);

    void remove();

    boolean isValid();

    boolean isDead();
}
