/*
 * Loads the plugin from target/classes through PluginClassLoader onto a StandInServer in Folia
 * mode. The plugin's classes live in their own loader, so its scheduler facade is reached through
 * foliaAPI by reflection and driven through call() and cancel(). The tests check that a block
 * broken under temporal-block-break comes back after reset, even for a world that is not loaded
 * after a restart. They also check how the facade turns delays into ticks and milliseconds, and
 * that a task can cancel itself. Ticks are advanced by hand, with waits for async work after each
 * one.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PluginClassLoader;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The plugin on the Folia stand-in, loaded as the console host loads it with --folia: its own
 * class loader sees Folia, and the Bukkit scheduler refuses all work.
 */
class FoliaTest {
    @TempDir
    Path dir;
    StandInServer server;
    JavaPlugin plugin;
    Object foliaApi;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer();
        server.setFolia(true);
        server.createWorld("world");
        plugin = server.loadPlugin(new PluginClassLoader(Path.of("target/classes").toUri().toURL(), true), dir.toFile());
        // The facade object belongs to the plugin's loader, so later calls look up its methods on
        // its runtime class.
        foliaApi = plugin.getClass().getMethod("foliaAPI").invoke(plugin);
    }

    @AfterEach
    void stop() {
        server.disablePlugin(plugin);
    }

    private void cancel(Object handle) throws ReflectiveOperationException {
        // TaskHandle must come from the plugin's class loader; a copy loaded by the test's own
        // loader would be a different class.
        plugin.getClass().getClassLoader().loadClass("com.dalnenex.smpregions.compat.scheduler.TaskHandle")
                .getMethod("cancel").invoke(handle);
    }

    private Object call(String name, Class<?>[] types, Object... arguments) throws Exception {
        // getMethod needs the exact parameter types, so primitive long parameters are declared as
        // long.class.
        Method method = foliaApi.getClass().getMethod(name, types);
        return method.invoke(foliaApi, arguments);
    }

    @Test
    void enablesOnFoliaRunsCommandsAndRevertsTemporalBlocks() throws Exception {
        assertTrue(plugin.isEnabled());
        assertEquals(Boolean.TRUE, call("isFolia", new Class<?>[0]));
        StandInPlayer ana = server.join("ana", true, null);
        server.dispatchCommand(ana, "smprg wand");
        World world = server.getWorld("world");
        // Wand clicks at 0,60,0 and 20,80,20 give zone a box that contains 5,65,5.
        for (Object[] click : new Object[][] {{Action.LEFT_CLICK_BLOCK, 0}, {Action.RIGHT_CLICK_BLOCK, 20}}) {
            int at = (Integer) click[1];
            server.getPluginManager().callEvent(new org.bukkit.event.player.PlayerInteractEvent(ana, (Action) click[0],
                    ana.getInventory().getItemInMainHand(), world.getBlockAt(at, 60 + at, at),
                    org.bukkit.block.BlockFace.UP, org.bukkit.inventory.EquipmentSlot.HAND));
        }
        server.dispatchCommand(ana, "smprg create zone");
        server.dispatchCommand(server.getConsoleSender(), "smprg flag zone temporal-block-break allow");
        assertTrue(ana.receivedMessages().stream().anyMatch(line -> line.contains("Region zone created.")));

        StandInPlayer bob = server.join("bob", false, null);
        Block block = world.getBlockAt(5, 65, 5);
        block.setType(Material.STONE);
        BlockBreakEvent breaking = new BlockBreakEvent(block, bob);
        server.getPluginManager().callEvent(breaking);
        if (!breaking.isCancelled()) {
            block.setType(Material.AIR);
        }
        // Forty ticks with async waits let the plugin record the broken block before reset is
        // issued.
        for (int i = 0; i < 40; i++) {
            server.tick();
            server.getScheduler().awaitAsync(1000L);
        }
        server.dispatchCommand(server.getConsoleSender(), "smprg reset");
        // The loop stops as soon as the block is stone again, with at most 400 ticks of waiting.
        for (int i = 0; i < 400 && block.getType() != Material.STONE; i++) {
            server.tick();
            server.getScheduler().awaitAsync(1000L);
        }
        assertEquals(Material.STONE, block.getType());
    }

    private void tickUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Stops early once the condition holds; the assertion afterwards turns a timeout into a
        // failure.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            server.tick();
            server.getScheduler().awaitAsync(1000L);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aResetOfBlocksInAWorldThatIsNotLoadedCompletes() throws Exception {
        World nether = server.createWorld("nether");
        StandInPlayer ana = server.join("ana", true, null);
        server.dispatchCommand(ana, "smprg wand");
        for (Action action : new Action[] {Action.LEFT_CLICK_BLOCK, Action.RIGHT_CLICK_BLOCK}) {
            int at = action == Action.LEFT_CLICK_BLOCK ? 0 : 20;
            server.getPluginManager().callEvent(new org.bukkit.event.player.PlayerInteractEvent(ana, action,
                    ana.getInventory().getItemInMainHand(), nether.getBlockAt(at, 60 + at, at),
                    org.bukkit.block.BlockFace.UP, org.bukkit.inventory.EquipmentSlot.HAND));
        }
        server.dispatchCommand(ana, "smprg create zone");
        server.dispatchCommand(server.getConsoleSender(), "smprg flag zone temporal-block-break allow");
        Block block = nether.getBlockAt(5, 65, 5);
        block.setType(Material.STONE);
        server.getPluginManager().callEvent(new BlockBreakEvent(block, server.join("bob", false, null)));
        // Temporal block records are kept in one folder per world under the plugin's data folder;
        // a single break should leave one file.
        java.io.File records = new java.io.File(dir.toFile(), "SMPRegions/cache/temporal_blocks/nether");
        tickUntil(() -> records.list() != null && records.list().length == 1);

        // The server comes back after a crash without the nether loaded.
        server.dropPlugin(plugin);
        // The new server creates only world, so the nether holding the record is not loaded.
        server = new StandInServer();
        server.setFolia(true);
        server.createWorld("world");
        plugin = server.loadPlugin(new PluginClassLoader(Path.of("target/classes").toUri().toURL(), true), dir.toFile());
        server.dispatchCommand(server.getConsoleSender(), "smprg reset");
        // Passes only once the nether's record file is gone, though that world never loads.
        tickUntil(() -> records.list().length == 0);
    }

    @Test
    void delaysOfZeroBecomeOneTickAsyncTicksBecomeMillisAndTasksCanCancelThemselves() throws Exception {
        AtomicInteger later = new AtomicInteger();
        // A delay of 0 is still run, one tick later.
        call("runRegionLater", new Class<?>[] {Location.class, Runnable.class, long.class},
                new Location(server.getWorld("world"), 0, 64, 0), (Runnable) later::incrementAndGet, 0L);
        server.tick();
        assertEquals(1, later.get(), "a zero delay still runs, one tick later");

        // Folia refuses a task for a player who has quit; the retired callback runs at once instead.
        StandInPlayer gone = server.join("gone", false, null);
        server.quit(gone);
        AtomicInteger retired = new AtomicInteger();
        call("runEntityLater", new Class<?>[] {org.bukkit.entity.Entity.class, Runnable.class, Runnable.class, long.class},
                gone, (Runnable) later::incrementAndGet, (Runnable) retired::incrementAndGet, 1L);
        assertEquals(1, retired.get());

        AtomicInteger async = new AtomicInteger();
        // Delay and period are both 2 ticks. The async scheduler counts them as 50 ms each, so
        // nothing runs after the first tick, and one run follows the second.
        Object asyncHandle = call("runAsyncRepeating", new Class<?>[] {Runnable.class, long.class, long.class},
                (Runnable) async::incrementAndGet, 2L, 2L);
        server.tick();
        server.getScheduler().awaitAsync(1000L);
        assertEquals(0, async.get(), "two ticks are 100 ms, not 2 ms");
        server.tick();
        server.getScheduler().awaitAsync(1000L);
        assertEquals(1, async.get());
        cancel(asyncHandle);

        AtomicInteger runs = new AtomicInteger();
        // A one-element array lets the task's lambda reach the handle that is assigned only after
        // call() returns.
        Object[] handle = new Object[1];
        handle[0] = call("runGlobalRepeating", new Class<?>[] {Runnable.class, long.class, long.class}, (Runnable) () -> {
            runs.incrementAndGet();
            try {
                // The task cancels itself twice, so a second cancel must not throw; across five
                // ticks it runs only once.
                cancel(handle[0]);
                cancel(handle[0]);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }, 1L, 1L);
        for (int i = 0; i < 5; i++) {
            server.tick();
        }
        assertEquals(1, runs.get());
    }
}
