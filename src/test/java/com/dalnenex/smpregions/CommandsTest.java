/*
 * Sends smprg and rg command lines through StandInHarness and checks the exact reply text, then
 * checks the resulting state through the plugin API. Before every test, opped ana selects corners
 * 0,64,0 and 10,70,10 in world and creates region base. The console sender is used where no player
 * position or world context is needed. last() keeps only the final reply line, while run() is
 * compared in full wherever no extra lines may follow.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnenex.smpregions.model.RegionDefinition;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class CommandsTest {
    @TempDir
    Path dir;
    StandInHarness harness;
    StandInPlayer ana;
    CommandSender console;

    @BeforeEach
    void start() throws Exception {
        harness = new StandInHarness(dir.toFile());
        ana = harness.join("ana", true, null);
        console = harness.server.getConsoleSender();
        harness.select(ana, 0, 64, 0, 10, 70, 10);
        // Asserting the creation reply here means every test can rely on base existing.
        assertEquals(List.of("Region base created."), harness.run(ana, "smprg create base"));
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    private String last(CommandSender sender, String line) {
        List<String> out = harness.run(sender, line);
        // Yields an empty string when the command printed nothing, so an assertion fails on a text
        // mismatch instead of an index error.
        return out.isEmpty() ? "" : out.get(out.size() - 1);
    }

    @Test
    void createRefusesDuplicatesGlobalMissingAndSplitSelections() {
        assertEquals("Region base already exists in world.", last(ana, "smprg create base"));
        // __global__ is never created as a cuboid; the reply points to setting a flag on it
        // instead.
        assertEquals("The global region is not created; set a flag on __global__ instead.", last(ana, "smprg create __global__"));
        StandInPlayer cid = harness.join("cid", true, null);
        // cid has no selection yet; the reply also hands over a wand.
        assertEquals("Select two corners with the wand first. Here is a wand.", last(cid, "smprg create other"));
        harness.server.createWorld("nether");
        harness.run(cid, "smprg wand");
        harness.click(cid, Action.LEFT_CLICK_BLOCK, 1, 1, 1, false);
        // The second corner is clicked after moving to the nether, so the two corners lie in
        // different worlds.
        cid.teleport(new Location(harness.server.getWorld("nether"), 0, 64, 0));
        harness.click(cid, Action.RIGHT_CLICK_BLOCK, 2, 2, 2, false);
        assertEquals("Both corners must be in the same world.", last(cid, "smprg create other"));
        assertEquals("Usage: /smprg create [-w world] <name>", last(cid, "smprg create"));
        // The whole output is compared, which proves no usage line follows the unknown-world
        // reply.
        assertEquals(List.of("World not found: nope"), harness.run(cid, "smprg create -w nope other"));
    }

    @Test
    void listInfoProbeAndFlagCatalogue() {
        // The console can list regions even without a world of its own.
        assertEquals(List.of("Regions (1):", "- base in world"), harness.run(console, "smprg list"));
        ana.teleport(new Location(ana.getWorld(), 5, 65, 5));
        List<String> info = harness.run(ana, "smprg info");
        assertEquals("Region base", info.get(0));
        assertTrue(info.contains("Bounds: 0,64,0 -> 10,70,10"), info.toString());
        // Info looked up by name and world from the console must match the info ana gets from
        // standing at 5,65,5.
        assertEquals(info, harness.run(console, "smprg info -w world base"));
        // A right-click inside base reports a line naming base; the click at x=50 is outside
        // base's 0..10 box.
        harness.click(ana, Action.RIGHT_CLICK_BLOCK, 5, 65, 5, true);
        assertTrue(harness.received(ana).stream().anyMatch(line -> line.contains("base")));
        harness.click(ana, Action.RIGHT_CLICK_BLOCK, 50, 65, 5, true);
        assertEquals("No region here.", harness.received(ana).get(harness.received(ana).size() - 1));
        assertEquals("Available flags:", harness.run(console, "smprg flags").get(0));
        assertEquals("Region nope not found.", last(console, "smprg info nope"));
    }

    @Test
    void flagSetsEveryTypeAndRefusesBadInput() {
        Location inside = new Location(ana.getWorld(), 5, 65, 5);
        assertEquals("Flag pvp of base set to deny.", last(console, "smprg flag base pvp deny"));
        // resolveRawFlag returns the stored string, not the parsed state.
        assertEquals("deny", harness.plugin.regionManager().resolveRawFlag(inside, "pvp"));
        last(console, "smprg flag base heal-amount 3");
        assertEquals(3, harness.plugin.api().resolveInteger(inside, "heal-amount", 0));
        last(console, "smprg flag base heal-max-health 10.5");
        assertEquals("10.5", harness.plugin.api().resolveRaw(inside, "heal-max-health"));
        last(console, "smprg flag base notify-enter true");
        assertEquals(Boolean.TRUE, harness.plugin.api().resolveBoolean(inside, "notify-enter", false));
        // A value of several words is joined back together with single spaces.
        last(console, "smprg flag base greeting Hello there");
        assertEquals("Hello there", harness.plugin.api().resolveRaw(inside, "greeting"));
        assertEquals("Flag pvp of base set to (unset).", last(console, "smprg flag base pvp unset"));
        // After unset no value remains at all, so the raw lookup gives null rather than an empty
        // string.
        assertNull(harness.plugin.regionManager().resolveRawFlag(inside, "pvp"));

        assertTrue(last(console, "smprg flag base nonsense 1").startsWith("Unknown flag nonsense."));
        assertEquals("Invalid value abc for a integer flag. Use: <number>", last(console, "smprg flag base heal-amount abc"));
        assertEquals("Invalid value NaN for a double flag. Use: <decimal>", last(console, "smprg flag base heal-max-health NaN"));
        // ana's own world supplies the global region here, and chunk-unload is refused there.
        assertEquals("chunk-unload cannot be set on the global region.", last(ana, "smprg flag __global__ chunk-unload deny"));
        // The console has no world, so -w names the world whose global region gets the flag.
        assertEquals("Flag time-lock of __global__ set to 6000.", last(console, "smprg flag -w world __global__ time-lock 6000"));
    }

    @Test
    void priorityOwnersMembersAndParents() {
        harness.join("bob", false, null);
        RegionDefinition base;
        assertEquals("Priority of base set to 7.", last(console, "smprg priority base 7"));
        assertEquals("bob is now an owner of base.", last(console, "smprg owner add base bob"));
        // An unknown player given as a UUID is accepted, while the unknown name nobody below is
        // refused.
        String uuid = "123e4567-e89b-12d3-a456-426614174000";
        assertEquals(uuid + " is now a member of base.", last(console, "smprg member add base " + uuid));
        assertEquals("Player not found.", last(console, "smprg member add base nobody"));
        assertEquals("Owners: bob", last(console, "smprg owner list base"));
        // Re-read after the commands ran, so the checks see the region as the commands left it.
        base = harness.plugin.api().getRegion("world", "base");
        assertEquals(7, base.priority());
        assertTrue(harness.plugin.api().isMember(base, java.util.UUID.fromString(uuid)));
        assertEquals(uuid + " is no longer a member of base.", last(console, "smprg member remove base " + uuid));
        assertEquals("bob is no longer an owner of base.", last(console, "smprg owner remove base bob"));
        // The -w parser answered already, so the usage line does not follow.
        assertEquals(List.of("World not found: nope"), harness.run(console, "smprg priority -w nope base 1"));

        // kid spans 20..30, clear of base's 0..10, so only the parent link relates the two.
        harness.select(ana, 20, 64, 20, 30, 70, 30);
        harness.run(ana, "smprg create kid");
        assertEquals("Parent of kid set to base.", last(console, "smprg parent kid base"));
        // kid's parent is already base, so base under kid would close a loop.
        assertEquals("That parent would make a loop.", last(console, "smprg parent base kid"));
        assertEquals("A region cannot be its own parent.", last(console, "smprg parent kid kid"));
        assertEquals("Parent region not found in the same world.", last(console, "smprg parent kid missing"));
        assertEquals("Parent of kid cleared.", last(console, "smprg parent kid clear"));
        // A flag is set on __global__, the route the create reply gives for the global region,
        // before the global refusals are checked.
        last(console, "smprg flag -w world __global__ pvp deny");
        assertEquals("The global region cannot be a parent or have one.", last(console, "smprg parent kid __global__"));
        assertEquals("The priority of the global region cannot be changed.", last(console, "smprg priority -w world __global__ 1"));
    }

    @Test
    void redefineDeleteResetSaveLoadReload() throws Exception {
        harness.select(ana, 100, 0, 100, 110, 10, 110);
        // The new selection, 100..110 on x and z and 0..10 on y, replaces base's bounds.
        assertEquals("Region base updated.", last(ana, "smprg redefine base"));
        assertEquals("100,0,100 -> 110,10,110", harness.plugin.api().getRegion("world", "base").bounds().toString());
        last(ana, "smprg flag __global__ pvp allow");
        // move answers with the redefine refusal for the global region.
        assertEquals("The global region cannot be redefined.", last(ana, "smprg move __global__"));
        assertEquals("Temporal blocks are being reset.", last(console, "smprg reset"));
        assertEquals("Regions saved.", last(console, "smprg save"));
        // A write still queued behind slow storage work lands before load and reload read the files.
        for (String[] step : new String[][] {{"deny", "smprg load", "Regions loaded."},
                {"allow", "smprg reload", "SMP Regions reloaded."}}) {
            // A 300 ms sleep is queued on the file executor, so the flag save below waits behind
            // it. Load and reload must still read the new value. The first pass sets deny and
            // loads, the second sets allow and reloads.
            harness.plugin.fileStorageExecutor().execute(() -> {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            });
            last(console, "smprg flag base pvp " + step[0]);
            assertEquals(step[2], last(console, step[1]));
            // The value just set survives the reload in each pass, so the queued write was not
            // lost or overwritten.
            assertEquals(step[0], harness.plugin.api().getRegion("world", "base").flags().getRaw("pvp"));
        }
        // The bounds from redefine also survive both load and reload.
        assertEquals("100,0,100 -> 110,10,110", harness.plugin.api().getRegion("world", "base").bounds().toString());
        assertEquals("Region base deleted.", last(console, "smprg delete base"));
        assertNull(harness.plugin.api().getRegion("world", "base"));
    }

    @Test
    void regionsAndNamesPersistAcrossRestarts() throws Exception {
        harness.join("bob", false, null);
        last(console, "smprg member add base bob");
        last(console, "smprg flag base pvp deny");
        // Closing the harness and opening a new one on the same folder stands for a server
        // restart.
        harness.close();
        harness = new StandInHarness(dir.toFile());
        console = harness.server.getConsoleSender();
        // The member is shown by name, so the name known before the restart is kept.
        assertEquals("Members: bob", harness.run(console, "smprg member list base").get(0));
        assertEquals("deny", harness.plugin.api().getRegion("world", "base").flags().getRaw("pvp"));
    }

    @Test
    void permissionsCommandNodesAndCapabilities() {
        StandInPlayer bob = harness.join("bob", false, null);
        assertEquals("You do not have permission to do that.", last(bob, "smprg list"));
        // rg reaches the same command with the same permission check.
        assertEquals("You do not have permission to do that.", last(bob, "rg list"));
        bob.setPermission("smpregions.command.use", true);
        // The use node alone is not enough; each subcommand has its own node, as the next line
        // shows.
        assertEquals("You do not have permission to do that.", last(bob, "rg list"));
        bob.setPermission("smpregions.command.list", true);
        // The list node alone is enough once the use node is also held.
        assertEquals("Regions (1):", harness.run(bob, "rg list").get(0));
        // Not an owner or member: only an explicitly set "other" node lets him in.
        assertEquals("You do not have permission to do that.", last(bob, "smprg info base"));
        bob.setPermission("smpregions.region.info.other", true);
        assertEquals("Region base", harness.run(bob, "smprg info base").get(0));
        last(console, "smprg member add base bob");
        // Being a member is not enough to set flags until the member flag node is granted.
        assertEquals("You do not have permission to do that.", last(bob, "smprg flag base pvp deny"));
        bob.setPermission("smpregions.region.flag.member", true);
        assertEquals("Flag pvp of base set to deny.", last(bob, "smprg flag base pvp deny"));
        last(console, "smprg owner add base bob");
        // Owners may add members by config; the member-only node does not reach the owner role.
        assertEquals("ana is now a member of base.", last(bob, "smprg member add base ana"));
        // Raising priority needs the admin node even for an owner.
        assertEquals("You do not have permission to do that.", last(bob, "smprg priority base 2"));
        bob.setPermission("smpregions.admin", true);
        assertEquals("Priority of base set to 2.", last(bob, "smprg priority base 2"));
    }

    @Test
    void tabCompletesSubcommandsWorldsRegionsFlagsAndValues() {
        assertTrue(complete("smprg cr").contains("create"));
        assertTrue(complete("smprg info -w ").contains("world"));
        assertTrue(complete("smprg info b").contains("base"));
        assertTrue(complete("smprg flag base pv").contains("pvp"));
        assertTrue(complete("smprg flag base pvp ").containsAll(Arrays.asList("allow", "deny", "unset")));
        // Priority completion offers just the single value 0.
        assertEquals(List.of("0"), complete("smprg priority base "));
        // kid does not exist in this test, yet clear is still offered after a region name.
        assertTrue(complete("smprg parent kid ").contains("clear"));
    }

    private List<String> complete(String line) {
        // Completion runs as ana, an opped player, so permission checks do not trim the
        // suggestions.
        return harness.server.getCommandMap().tabComplete(ana, line);
    }
}
