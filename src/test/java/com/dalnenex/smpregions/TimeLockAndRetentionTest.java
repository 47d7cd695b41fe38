/*
 * Runs the region plugin through a harness to check the time-lock and chunk-unload flags from end
 * to end, and tests the static TimeLockPolicy helpers directly. Each harness test calls start
 * first, which builds a fresh harness in the JUnit temp folder, looks up the world named "world"
 * and has a joined player select a box and create the region zone; stop closes the harness after
 * every test. Flags are changed through console commands, and the harness is ticked before each
 * assertion so that scheduled work has run. Player movement goes through move, which fires the
 * move event before it relocates the player.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnenex.smpregions.service.TimeLockPolicy;

import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInAnimals;
import standin.StandInMonster;
import standin.StandInPlayer;

class TimeLockAndRetentionTest {
    @TempDir
    Path dir;
    StandInHarness harness;
    World world;

    /**
     * The names are handed to the harness as extra plugins to install. Only the packet test passes
     * "packetevents", and the test without it expects local locks and spawn gating to stay off.
     */
    private void start(String... standIns) throws Exception {
        harness = new StandInHarness(dir.toFile(), standIns);
        world = harness.server.getWorld("world");
        StandInPlayer ana = harness.join("ana", true, null);
        // The box reaches x and z 20, which lies in chunk 1 because 20 / 16 rounds down to 1. It
        // therefore spans chunks 0 and 1 on each axis, which is why the chunk-unload test expects
        // four tickets. Its y range of 60 to 80 contains the y of 65 used by at.
        harness.select(ana, 0, 60, 0, 20, 80, 20);
        harness.run(ana, "smprg create zone");
    }

    @AfterEach
    void stop() {
        if (harness != null) {
            harness.close();
        }
    }

    private void console(String line) {
        harness.run(harness.server.getConsoleSender(), line);
    }

    /**
     * An x of 10 falls inside zone and an x of 50 falls outside it. The y of 65 and the z of 10
     * lie inside the box on the other two axes.
     */
    private Location at(double x) {
        return new Location(world, x, 65, 10);
    }

    /**
     * The event is fired while the player still stands at from and only then is the player moved,
     * so listeners see from and to in that order.
     */
    private void move(StandInPlayer player, Location to) {
        Location from = player.getLocation();
        harness.fire(new PlayerMoveEvent(player, from, to));
        player.teleport(to);
    }

    @Test
    void theGlobalLockHoldsTheWorldTime() throws Exception {
        start();
        // __global__ locks the whole world, so the clock still reads 6000 after 100 ticks.
        console("smprg flag -w world __global__ time-lock 6000");
        harness.tick(100);
        assertEquals(6000, world.getTime());
        console("smprg flag -w world __global__ time-lock unset");
        harness.tick(100);
        // With the lock unset, the clock runs on from the held 6000, so 100 ticks give 6100.
        assertEquals(6100, world.getTime());
    }

    @Test
    void playersInALockedRegionAreShownItsTimeThroughPacketEvents() throws Exception {
        start("packetevents");
        console("smprg flag zone time-lock 18000");
        StandInPlayer bob = harness.join("bob", false, null);
        move(bob, at(10));
        harness.tick(20);
        // A negative time of day tells the client to hold its clock still, so -18000 means frozen
        // at 18000.
        assertEquals(-18000, harness.server.shownTimeOfDay(bob), "held still at the locked time");
        move(bob, at(50));
        harness.tick(20);
        // At an x of 50, outside zone, the player is shown the world's real time again.
        assertEquals(world.getTime(), harness.server.shownTimeOfDay(bob));

        // A teleport into another world out of the locked region shows that world's own time.
        World nether = harness.server.createWorld("nether");
        // The player steps back into zone first so that the world change starts from a locked
        // state.
        move(bob, at(10));
        harness.tick(20);
        Location there = new Location(nether, 0, 64, 0);
        harness.fire(new PlayerTeleportEvent(bob, bob.getLocation(), there, PlayerTeleportEvent.TeleportCause.PLUGIN));
        bob.teleport(there);
        // The event carries the world that was left and is fired after the player is already in
        // the nether.
        harness.fire(new PlayerChangedWorldEvent(bob, world));
        harness.tick(1);
        assertEquals(nether.getTime(), harness.server.shownTimeOfDay(bob));

        // Natural spawns follow the locked time: night lets monsters in, keeps animals out.
        Location inside = at(10);
        // 18000 counts as night, so a natural zombie spawn goes ahead while a natural cow spawn is
        // cancelled.
        assertFalse(harness.fire(new CreatureSpawnEvent(new StandInMonster(EntityType.ZOMBIE, inside),
                CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertTrue(harness.fire(new CreatureSpawnEvent(new StandInAnimals(EntityType.COW, inside),
                CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        // Only natural spawns are gated, so a cow from a spawner egg still spawns.
        assertFalse(harness.fire(new CreatureSpawnEvent(new StandInAnimals(EntityType.COW, inside),
                CreatureSpawnEvent.SpawnReason.SPAWNER_EGG)).isCancelled());
    }

    @Test
    void withoutPacketEventsLocalLocksAndSpawnGatingStayOff() throws Exception {
        start();
        console("smprg flag zone time-lock 18000");
        StandInPlayer bob = harness.join("bob", false, null);
        move(bob, at(10));
        harness.tick(20);
        // Without the packet plugin the player sees the world's own time, and a natural cow spawn
        // in zone is not cancelled.
        assertEquals(world.getTime(), harness.server.shownTimeOfDay(bob));
        assertFalse(harness.fire(new CreatureSpawnEvent(new StandInAnimals(EntityType.COW, at(10)),
                CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
    }

    @Test
    void chunkUnloadDenyKeepsTicketsUntilClearedOrDeleted() throws Exception {
        start();
        console("smprg flag zone chunk-unload deny");
        // Ticking lets the flag change take effect before the chunk tickets are read.
        harness.tick(3);
        assertEquals(List.of("0,0", "0,1", "1,0", "1,1"), world.pluginChunkTickets());
        console("smprg flag zone chunk-unload unset");
        harness.tick(3);
        assertEquals(List.of(), world.pluginChunkTickets());
        console("smprg flag zone chunk-unload deny");
        // After a reload the deny flag is applied again, which gives the same four tickets.
        console("smprg reload");
        harness.tick(3);
        assertEquals(4, world.pluginChunkTickets().size());
        // Deleting the region drops its tickets even though the flag was never unset.
        console("smprg delete zone");
        harness.tick(3);
        assertEquals(List.of(), world.pluginChunkTickets());
    }

    @Test
    void lockedTimesParseWrapAndGateSpawnsByDayAndNight() {
        // Input is trimmed and wrapped into the range 0 to 23999. For example, -1000 + 24000 =
        // 23000 and 25000 - 24000 = 1000, while words and blank text give an empty result.
        assertEquals(OptionalLong.of(23000), TimeLockPolicy.parseTime(" -1000 "));
        assertEquals(OptionalLong.of(1000), TimeLockPolicy.parseTime("25000"));
        assertFalse(TimeLockPolicy.parseTime("noon").isPresent());
        assertFalse(TimeLockPolicy.parseTime(" ").isPresent());
        assertTrue(TimeLockPolicy.allowsNaturalMonsterSpawn(13000) && !TimeLockPolicy.allowsNaturalMonsterSpawn(23000));
        assertTrue(TimeLockPolicy.allowsNaturalAnimalSpawn(0) && !TimeLockPolicy.allowsNaturalAnimalSpawn(12000));
    }
}
