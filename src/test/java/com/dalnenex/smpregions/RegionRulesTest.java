/*
 * Checks region rules that need no player. RegionBounds is tested for corner ordering,
 * case-insensitive world matching, inclusive volume, global bounds and the cap on oversized
 * volumes. RegionFlagValueParser.finiteDouble is tested for rejecting anything that is not a
 * finite number. ChunkRetentionPolicy is tested for which chunk columns it keeps for a region
 * created in a running plugin.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnenex.smpregions.model.ChunkCoordinate;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionBounds;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.RegionFlags;
import com.dalnenex.smpregions.service.ChunkRetentionPolicy;
import com.dalnenex.smpregions.service.RegionFlagValueParser;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.OptionalDouble;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionRulesTest {
    @TempDir
    Path dir;

    @Test
    void boundsContainTheirCornersInAnyOrderAndCountBlocksInclusively() {
        // Corners come max-first on x and y and min-first on z. contains and toString see them
        // sorted as 0,64,-5 and 10,70,5, and the world name matches regardless of case.
        RegionBounds bounds = new RegionBounds("world", 10, 70, -5, 0, 64, 5);
        assertTrue(bounds.contains("WORLD", 0, 64, -5));
        assertTrue(bounds.contains("world", 10, 70, 5));
        assertFalse(bounds.contains("world", 11, 70, 5));
        assertFalse(bounds.contains("nether", 5, 65, 0));
        // The counts are inclusive: x 0..10 is 11, y 64..70 is 7 and z -5..5 is 11.
        assertEquals(11L * 7L * 11L, bounds.volume());
        assertEquals("0,64,-5 -> 10,70,5", bounds.toString());

        RegionBounds global = RegionBounds.global("world");
        assertTrue(global.contains("world", Integer.MIN_VALUE, 0, Integer.MAX_VALUE));
        assertFalse(global.contains("nether", 0, 0, 0));
        assertEquals(Long.MAX_VALUE, global.volume());
        // Each side here is 4000000001 blocks long, and the product exceeds a long, so volume
        // returns Long.MAX_VALUE instead of a wrapped value.
        assertEquals(Long.MAX_VALUE, new RegionBounds("world", -2000000000, -2000000000, -2000000000,
                2000000000, 2000000000, 2000000000).volume());
    }

    @Test
    void finiteDoubleRefusesBlankGarbageNanAndInfinity() {
        // Surrounding spaces are trimmed before parsing.
        assertEquals(OptionalDouble.of(2.5), RegionFlagValueParser.finiteDouble(" 2.5 "));
        for (String bad : Arrays.asList(null, " ", "abc", "NaN", "Infinity", "-Infinity")) {
            assertFalse(RegionFlagValueParser.finiteDouble(bad).isPresent(), String.valueOf(bad));
        }
    }

    @Test
    void chunkUnloadDenyKeepsEveryChunkColumnUnderTheRegion() throws Exception {
        try (StandInHarness harness = new StandInHarness(dir.toFile())) {
            RegionDefinition region = harness.plugin.regionManager().create("farm",
                    new RegionBounds("world", 15, 0, -1, 16, 10, -17), true, 0, 5, new RegionFlags(new java.util.HashMap<String, String>()));
            ChunkRetentionPolicy policy = new ChunkRetentionPolicy();
            assertEquals(new LinkedHashSet<>(Arrays.asList(new ChunkCoordinate("world", 0, -2),
                    new ChunkCoordinate("world", 0, -1), new ChunkCoordinate("world", 1, -2),
                    new ChunkCoordinate("world", 1, -1))), policy.requiredChunks(region, FlagState.DENY));
            // Only DENY keeps chunks loaded; ALLOW and null both give an empty set.
            assertTrue(policy.requiredChunks(region, FlagState.ALLOW).isEmpty());
            assertTrue(policy.requiredChunks(region, null).isEmpty());
        }
    }
}
