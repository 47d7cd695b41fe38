/*
 * Tests drive SMPRegionsApi on a plugin running inside StandInHarness. Each test starts with an
 * opped player, ana, who has created two cuboids in world: outer, spanning 0 to 20 on every axis,
 * and inner, spanning 5 to 10. Non-op bob is joined but belongs to neither region. The point 7,7,7
 * lies inside both regions. The tests check flag resolution by priority and by deny, inheritance
 * from a parent, and build access.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnenex.smpregions.api.SMPRegionsApi;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.service.RegionAssociationResolver;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The public API on the running plugin, and the resolution rules the commands rest on. */
class ApiRulesTest {
    @TempDir
    Path dir;
    StandInHarness harness;
    SMPRegionsApi api;
    Location overlap;
    UUID bob;

    @BeforeEach
    void start() throws Exception {
        harness = new StandInHarness(dir.toFile());
        StandInPlayer ana = harness.join("ana", true, null);
        bob = harness.join("bob", false, null).getUniqueId();
        harness.select(ana, 0, 0, 0, 20, 20, 20);
        harness.run(ana, "smprg create outer");
        harness.select(ana, 5, 5, 5, 10, 10, 10);
        harness.run(ana, "smprg create inner");
        api = SMPRegions.getInstance().api();
        // 7 lies within 0..20 and within 5..10, so both regions apply at this point.
        overlap = new Location(ana.getWorld(), 7, 7, 7);
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    private RegionDefinition region(String name) {
        return api.getRegion("world", name);
    }

    @Test
    void higherPriorityWinsAndDenyWinsWithinOnePriority() {
        api.setFlag(region("outer"), "pvp", "deny");
        api.setFlag(region("inner"), "pvp", "allow");
        // Both regions still have the priority they were created with, so the tie is settled by
        // deny.
        assertEquals(FlagState.DENY, api.resolveState(overlap, "pvp"));
        // Once inner is raised to 5, it sorts first in applicable() and its allow wins.
        harness.run(harness.server.getConsoleSender(), "smprg priority inner 5");
        assertEquals("inner", api.applicable(overlap).get(0).name());
        assertEquals(FlagState.ALLOW, api.resolveState(overlap, "pvp"));
        // heal-amount takes a number, so a non-numeric value is refused.
        assertThrows(IllegalArgumentException.class, () -> api.setFlag(region("inner"), "heal-amount", "x"));
    }

    @Test
    void childrenInheritFlagsAndOwnersFromTheirParent() {
        api.setParent(region("inner"), "outer");
        api.setFlag(region("outer"), "greeting", "hi");
        assertEquals("hi", api.resolveRaw(overlap, "greeting"));
        api.addOwner(region("outer"), bob);
        // bob owns only outer, but the owner check on inner passes through its parent.
        assertTrue(api.isOwner(region("inner"), bob));
        assertTrue(api.isMember(region("inner"), "bob"));
        assertEquals(RegionAssociationResolver.Association.OWNER, api.association(region("inner"), bob));
        // owners() lists only the owners set directly on inner, so it stays empty even though the
        // owner check above passed.
        assertTrue(api.owners(region("inner")).isEmpty());
        // outer becoming a child of its own child inner would form a loop.
        assertThrows(IllegalStateException.class, () -> api.setParent(region("outer"), "inner"));
        // A member name must resolve to a known player.
        assertThrows(IllegalArgumentException.class, () -> api.addMember(region("inner"), "nobody"));
    }

    @Test
    void buildAccessFollowsFlagsAndTheMembersBypass() {
        api.setFlag(region("outer"), "build", "deny");
        // 15,15,15 lies inside outer but outside inner's 5..10 box.
        Location outerOnly = new Location(overlap.getWorld(), 15, 15, 15);
        assertFalse(api.canBuild(outerOnly, bob));
        assertEquals(FlagState.DENY, api.resolveBreakState(outerOnly, bob));
        api.addMember(region("outer"), "bob");
        assertTrue(api.canBuild(outerOnly, bob));
        // 50,50,50 lies outside both regions, so no build flag applies there.
        assertTrue(api.canBuild(new Location(overlap.getWorld(), 50, 50, 50), bob));
    }
}
