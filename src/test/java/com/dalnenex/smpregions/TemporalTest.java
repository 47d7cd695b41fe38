/*
 * Runs the plugin's temporal-block system end to end. Blocks placed, broken or indirectly changed
 * inside region zone are recorded under SMPRegions/cache, then put back either on their own
 * one-second timer or by a region reset. start writes config.yml with optional extra YAML and
 * installs optional plugins; bob then makes changes and harness.waitUntil ticks the server and
 * lets asynchronous file work finish until the expected state appears. Tests cover chest contents
 * and sign text, indirect changes, moves across the region edge, reset pacing, crash recovery,
 * permanent changes and hologram countdowns.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.decentsoftware.holograms.api.DHAPI;
import standin.StandInEntity;
import standin.StandInPlayer;

/** Temporal blocks, resets, crash recovery and holograms in the running plugin. */
class TemporalTest {
    /**
     * A new folder for each test, so records() starts at zero.
     */
    @TempDir
    Path dir;
    /**
     * Null until start runs, and set back to null by tests that close it themselves, so stop does
     * not close it twice.
     */
    StandInHarness harness;
    StandInPlayer bob;
    /**
     * The world named world, read once the harness has created it.
     */
    World world;

    /** Starts with a one-second block lifetime and a temporal region "zone" over 0..20. */
    private void start(String extraConfig, String... standIns) throws Exception {
        Path data = dir.resolve("SMPRegions");
        Files.createDirectories(data);
        // Written before the harness starts so the plugin reads it on enable; extraConfig is raw
        // YAML appended after the lifetime line.
        Files.writeString(data.resolve("config.yml"), "temporal-blocks:\n  individual-timers:\n    lifetime-seconds: 1\n"
                + extraConfig, StandardCharsets.UTF_8);
        harness = new StandInHarness(dir.toFile(), standIns);
        world = harness.server.getWorld("world");
        StandInPlayer ana = harness.join("ana", true, null);
        harness.select(ana, 0, 60, 0, 20, 80, 20);
        harness.run(ana, "smprg create zone");
        // Both temporal flags are allowed so that placing and breaking inside zone become
        // temporary.
        console("smprg flag zone temporal-block-place allow");
        console("smprg flag zone temporal-block-break allow");
        bob = harness.join("bob", false, null);
    }

    @AfterEach
    void stop() {
        if (harness != null) {
            harness.close();
        }
    }

    private List<String> console(String line) {
        return harness.run(harness.server.getConsoleSender(), line);
    }

    private Block block(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    /** A player break as the server does it: the event, then the block goes unless cancelled. */
    private void breakBlock(Block block) {
        // Mirrors the server: the block is cleared only if no listener cancelled the break.
        if (!harness.fire(new BlockBreakEvent(block, bob)).isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    private void place(Block block, Material type) {
        // The old state is taken before the type changes because the event must see the new block
        // in place; on cancellation that state is written back with physics off.
        org.bukkit.block.BlockState replaced = block.getState();
        block.setType(type);
        if (harness.fire(new BlockPlaceEvent(block, replaced, block, new ItemStack(type), bob, true)).isCancelled()) {
            replaced.update(true, false);
        }
    }

    /**
     * The number of files in the world's record folder is the number of live records; a missing
     * folder counts as zero.
     */
    private File[] records() {
        File[] files = new File(dir.toFile(), "SMPRegions/cache/temporal_blocks/world").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * A chest at 5,65,5 holding a diamond sword in slot 0 and an oak sign at 6,65,6 whose first
     * line reads keep, so a revert can be checked for contents and text, not only block type.
     */
    private void chestWithDiamondAndSign() {
        block(5, 65, 5).setType(Material.CHEST);
        Chest chest = (Chest) block(5, 65, 5).getState();
        chest.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        chest.update(true, false);
        block(6, 65, 6).setType(Material.OAK_SIGN);
        Sign sign = (Sign) block(6, 65, 6).getState();
        sign.setLine(0, "keep");
        sign.update(true, false);
    }

    private boolean chestAndSignBack() {
        // True only once both blocks are back with their item and their sign line.
        return block(5, 65, 5).getType() == Material.CHEST
                && ((Chest) block(5, 65, 5).getState()).getInventory().getItem(0) != null
                && block(6, 65, 6).getType() == Material.OAK_SIGN
                && "keep".equals(((Sign) block(6, 65, 6).getState()).getLine(0));
    }

    @Test
    void placedAndBrokenBlocksRevertOnTheirTimerWithContentsAndSignLines() throws Exception {
        start("");
        chestWithDiamondAndSign();
        breakBlock(block(5, 65, 5));
        breakBlock(block(6, 65, 6));
        place(block(7, 65, 7), Material.DIRT);
        // Four changes are made but only three records are expected, because 50,65,50 lies outside
        // zone.
        place(block(50, 65, 50), Material.DIRT);
        harness.waitUntil(() -> records().length == 3, 5000);
        // An event that names a tracked block but leaves it as it is keeps it tracked.
        harness.fire(new EntityChangeBlockEvent(new StandInEntity(EntityType.ENDERMAN, block(7, 66, 7).getLocation()),
                block(7, 65, 7), Material.AIR));
        // y 65 falls in section 4 (65 / 16) of chunk 0,0, matching the middle part of the file
        // name.
        harness.waitUntil(() -> new File(dir.toFile(), "SMPRegions/cache/temporal_subchunks/world/0_4_0.yml").isFile(), 5000);
        // The broken chest is still air at this point.
        assertEquals(Material.AIR, block(5, 65, 5).getType());

        // The broken chest and sign come back first, then the placed dirt reverts to air and every
        // record file is removed.
        harness.waitUntil(this::chestAndSignBack, 5000);
        harness.waitUntil(() -> block(7, 65, 7).getType() == Material.AIR && records().length == 0, 5000);
        assertEquals(Material.DIRT, block(50, 65, 50).getType(), "outside the region nothing reverts");
    }

    @Test
    void indirectChangesAreTrackedAndCrossRegionMovesStopped() throws Exception {
        start("");
        block(10, 65, 10).setType(Material.WATER);
        Block flowTarget = block(11, 65, 10);
        // Each indirect change fires its event and then applies the change by hand, as the server
        // would; none is cancelled inside zone.
        assertFalse(harness.fire(new BlockFromToEvent(block(10, 65, 10), flowTarget)).isCancelled());
        flowTarget.setType(Material.WATER);

        block(12, 65, 12).setType(Material.STONE);
        assertFalse(harness.fire(new EntityChangeBlockEvent(new StandInEntity(EntityType.ENDERMAN, block(12, 66, 12).getLocation()),
                block(12, 65, 12), Material.AIR)).isCancelled());
        block(12, 65, 12).setType(Material.AIR);

        Block bucketTarget = block(14, 66, 14);
        // Lava emptied against the top face of 14,65,14 ends up at 14,66,14.
        assertFalse(harness.fire(new PlayerBucketEmptyEvent(bob, block(14, 65, 14), BlockFace.UP, Material.LAVA_BUCKET)).isCancelled());
        bucketTarget.setType(Material.LAVA);

        Block fire = block(16, 65, 3);
        assertFalse(harness.fire(new BlockIgniteEvent(fire, BlockIgniteEvent.IgniteCause.SPREAD, null, null)).isCancelled());
        fire.setType(Material.FIRE);

        block(15, 65, 15).setType(Material.STONE);
        // The piston at 14,65,15 pushes the stone east from 15,65,15 to 16,65,15, so the revert
        // must restore both positions.
        assertFalse(harness.fire(new BlockPistonExtendEvent(block(14, 65, 15), List.of(block(15, 65, 15)), BlockFace.EAST)).isCancelled());
        block(15, 65, 15).setType(Material.AIR);
        block(16, 65, 15).setType(Material.STONE);

        // Every indirect change is undone: the flowed water, lava and fire disappear, the
        // enderman's stone returns and the pushed stone moves back.
        harness.waitUntil(() -> flowTarget.getType() == Material.AIR && block(12, 65, 12).getType() == Material.STONE
                && bucketTarget.getType() == Material.AIR && fire.getType() == Material.AIR
                && block(15, 65, 15).getType() == Material.STONE && block(16, 65, 15).getType() == Material.AIR, 8000);

        block(20, 65, 5).setType(Material.WATER);
        // x 20 is zone's east edge, so flow to 21 leaves the region and is cancelled.
        assertTrue(harness.fire(new BlockFromToEvent(block(20, 65, 5), block(21, 65, 5))).isCancelled(), "water leaves the region");
        block(20, 65, 8).setType(Material.STONE);
        // The piston at 19 pushing the stone at 20 east to 21 is refused for the same reason.
        assertTrue(harness.fire(new BlockPistonExtendEvent(block(19, 65, 8), List.of(block(20, 65, 8)), BlockFace.EAST)).isCancelled(),
                "a piston pushes a block out of the region");
    }

    @Test
    void resetsRestoreNowOnCommandOnScheduleAndOnDelete() throws Exception {
        // Individual timers are off here, so changes stay until a reset.
        start("temporal-blocks:\n  individual-timers:\n    enabled: false\n");
        block(5, 65, 5).setType(Material.STONE);
        // Two records in one sub-chunk within one tick: both originals reach its baseline.
        place(block(6, 65, 6), Material.DIRT);
        breakBlock(block(5, 65, 5));
        harness.waitUntil(() -> records().length == 2, 5000);
        // A change no listener saw is still put back from the sub-chunk baseline.
        harness.tick(25);
        block(5, 70, 5).setType(Material.GOLD_BLOCK);
        // The console reply arrives at once, but blocks are restored over later ticks, which is
        // why the test waits.
        assertEquals("Temporal blocks are being reset.", console("smprg reset").get(0));
        harness.waitUntil(() -> block(5, 65, 5).getType() == Material.STONE && block(5, 70, 5).getType() == Material.AIR
                && block(6, 65, 6).getType() == Material.AIR, 5000);
        // Forty more ticks confirm the restored stone stays and nothing reverts it again.
        harness.tick(40);
        assertEquals(Material.STONE, block(5, 65, 5).getType());

        place(block(8, 65, 8), Material.DIRT);
        harness.waitUntil(() -> records().length == 1, 5000);
        // The reset window passes: the stored next reset time is moved into the past.
        Path regionFile = dir.resolve("SMPRegions/regions/world/zone.yml");
        // next-reset-at 1 puts the due time in the past; smprg load rereads the region file and
        // the test calls scan directly so the due reset starts now.
        Files.writeString(regionFile, Files.readString(regionFile).replaceAll("next-reset-at: \\d+", "next-reset-at: 1"));
        console("smprg load");
        harness.plugin.regionResetScheduler().scan();
        harness.waitUntil(() -> block(8, 65, 8).getType() == Material.AIR, 5000);
        // bob is told that zone was reset.
        assertTrue(harness.received(bob).contains("Region zone has been reset."));

        place(block(9, 65, 9), Material.DIRT);
        harness.waitUntil(() -> records().length == 1, 5000);
        // Deleting the region also restores its pending temporal blocks.
        assertEquals("Region zone deleted.", console("smprg delete zone").get(0));
        harness.waitUntil(() -> block(9, 65, 9).getType() == Material.AIR, 5000);
    }

    @Test
    void aResetRestoresNoMoreThanTwentyBlocksPerTick() throws Exception {
        start("temporal-blocks:\n  individual-timers:\n    enabled: false\n");
        for (int x = 0; x < 25; x++) {
            // x % 20 and x / 20 spread the 25 placements over x 0..19 in row z 0 and x 0..4 in row
            // z 1, all inside zone.
            place(block(x % 20, 65, x / 20), Material.DIRT);
        }
        harness.waitUntil(() -> records().length == 25, 5000);
        console("smprg reset");
        int restored = 0;
        int ticks = 0;
        // Counts air blocks after each tick. No tick may add more than 20, so restoring 25 takes
        // at least two ticks, and the 200-tick limit stops a stalled reset from looping forever.
        while (restored < 25) {
            harness.tick(1);
            int now = 0;
            for (int x = 0; x < 25; x++) {
                now += block(x % 20, 65, x / 20).getType() == Material.AIR ? 1 : 0;
            }
            assertTrue(now - restored <= 20, "restored " + (now - restored) + " in one tick");
            restored = now;
            assertTrue(++ticks < 200);
        }
        assertTrue(ticks >= 2);
    }

    @Test
    void crashLeftoversAreRestoredAtTheNextStartAndACleanStopLeavesNone() throws Exception {
        start("temporal-blocks:\n  individual-timers:\n    enabled: false\n");
        chestWithDiamondAndSign();
        harness.tick(25);
        breakBlock(block(5, 65, 5));
        // The first capture's save is written before the second capture seeds the sign into it.
        harness.server.getScheduler().runTask(harness.plugin, () -> harness.plugin.fileStorageExecutor().flush());
        breakBlock(block(6, 65, 6));
        harness.waitUntil(() -> records().length == 2, 5000);
        // crash drops the plugin without disabling it and starts a new one on the same data, so
        // recovery relies only on what was saved to disk.
        harness.crash();
        // bob is looked up again from the server after the restart.
        bob = (StandInPlayer) harness.server.getPlayer("bob");
        harness.waitUntil(this::chestAndSignBack, 5000);
        // The two records, chest and sign, give the count 2 in the notice.
        assertTrue(harness.received(bob).contains("Restored 2 temporal block(s) in world after a restart."));
        // After 45 ticks and all async work, the restored blocks must still be intact.
        harness.tick(45);
        harness.server.getScheduler().awaitAsync(1000L);
        assertTrue(chestAndSignBack(), "the pending scan keeps the seeded originals");

        breakBlock(block(5, 65, 5));
        harness.waitUntil(() -> records().length == 1, 5000);
        // A normal close restores the broken chest and leaves no record file, unlike the crash
        // above.
        harness.close();
        assertEquals(0, records().length);
        assertEquals(Material.CHEST, block(5, 65, 5).getType());
        // Cleared so stop does not close the harness a second time.
        harness = null;
    }

    @Test
    void aPermanentChangeDropsTheRecordAndBecomesTheBaseline() throws Exception {
        start("temporal-blocks:\n  individual-timers:\n    enabled: false\n");
        // The stone exists 25 ticks before it is broken, so it is expected back as STONE on a
        // reset.
        block(5, 65, 5).setType(Material.STONE);
        harness.tick(25);
        breakBlock(block(5, 65, 5));
        harness.waitUntil(() -> records().length == 1, 5000);
        // With temporal-block-place unset, the cobblestone placement is permanent: its record is
        // dropped and cobblestone becomes what a reset leaves in place.
        console("smprg flag zone temporal-block-place unset");
        place(block(5, 65, 5), Material.COBBLESTONE);
        harness.waitUntil(() -> records().length == 0, 5000);
        console("smprg reset");
        harness.tick(40);
        assertEquals(Material.COBBLESTONE, block(5, 65, 5).getType());
    }

    @Test
    void hologramsCountDownOverTemporalBlocksOnlyWhenEnabledAndInstalled() throws Exception {
        // decentholograms is installed so DHAPI can report holograms; one must appear over the
        // placed dirt with a countdown ending in s.
        start("", "decentholograms");
        place(block(5, 65, 5), Material.DIRT);
        harness.waitUntil(() -> DHAPI.all().size() == 1, 5000);
        assertTrue(DHAPI.all().get(0).lines().get(0).endsWith("s"), DHAPI.all().get(0).lines().toString());
        // The hologram disappears when the dirt reverts to air.
        harness.waitUntil(() -> DHAPI.all().isEmpty() && block(5, 65, 5).getType() == Material.AIR, 5000);
        harness.close();

        harness = null;
        // Deleting config.yml lets start write a fresh one, this time with holograms enabled:
        // false nested under temporal-blocks.
        Files.delete(dir.resolve("SMPRegions/config.yml"));
        start("  holograms:\n    enabled: false\n", "decentholograms");
        // A block placed into water and broken again, with the water back in, refreshes its
        // visual, which must stay off.
        block(6, 65, 6).setType(Material.WATER);
        place(block(6, 65, 6), Material.DIRT);
        harness.waitUntil(() -> records().length == 1, 5000);
        breakBlock(block(6, 65, 6));
        block(6, 65, 6).setType(Material.WATER);
        // Thirty ticks after the water returns, there must still be no hologram.
        harness.tick(30);
        assertTrue(DHAPI.all().isEmpty());
    }
}
