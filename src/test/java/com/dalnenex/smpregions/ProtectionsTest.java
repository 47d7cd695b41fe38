/*
 * Drives each region protection through the Bukkit event the server would fire, against region
 * "zone", which spans 0,60,0 to 20,80,20 in "world". Every test sets flags from the console. It
 * then fires events built for bob, who has no op or permissions, at a point inside (10,65,10) or
 * outside (50,65,50), and for byp, who holds smpregions.bypass. assertDeniedInsideOnly checks
 * those three cases in a fixed order along with the last message bob received. Effects that happen
 * on later ticks, such as healing, game-mode switches and pearl pull-back, are driven with
 * harness.tick.
 */
package com.dalnenex.smpregions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.entity.EntityKnockbackByEntityEvent;
import org.bukkit.event.entity.EntityKnockbackEvent;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInEntity;
import standin.StandInPlayer;
import standin.StandInProjectile;

/**
 * Each protection through the event the server fires, inside the region "zone", outside it and
 * for a player with smpregions.bypass.
 */
class ProtectionsTest {
    /**
     * JUnit supplies a new folder for each test, so every harness starts the plugin on empty data.
     */
    @TempDir
    Path dir;
    /**
     * Rebuilt in start before each test and disabled in stop after it, so flags set in one test
     * never carry into the next.
     */
    StandInHarness harness;
    /**
     * Joined without op or extra permissions, so region flags are checked against him.
     */
    StandInPlayer bob;
    /**
     * Receives smpregions.bypass right after joining; tests compare his outcome with bob's.
     */
    StandInPlayer byp;

    @BeforeEach
    void start() throws Exception {
        harness = new StandInHarness(dir.toFile());
        // ana joins as op so she can take the wand and create the region; her corners give zone
        // the box that in() and out() are measured against.
        StandInPlayer ana = harness.join("ana", true, null);
        harness.select(ana, 0, 60, 0, 20, 80, 20);
        harness.run(ana, "smprg create zone");
        bob = harness.join("bob", false, null);
        byp = harness.join("byp", false, null);
        byp.setPermission("smpregions.bypass", true);
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    /**
     * Sets one flag on zone from the console; the value unset clears it, which tests use to undo
     * an earlier deny before checking a different flag.
     */
    private void flag(String key, String value) {
        harness.run(harness.server.getConsoleSender(), "smprg flag zone " + key + " " + value);
    }

    /**
     * 10,65,10 lies well inside zone on all three axes.
     */
    private Location in() {
        return new Location(harness.server.getWorld("world"), 10, 65, 10);
    }

    /**
     * 50,65,50 lies outside zone on x and z.
     */
    private Location out() {
        return new Location(harness.server.getWorld("world"), 50, 65, 50);
    }

    /**
     * Returns the newest colour-stripped message, or an empty string when there is none, so a
     * missing message fails assertEquals with a readable value.
     */
    private String lastMessage(StandInPlayer player) {
        List<String> messages = harness.received(player);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /**
     * Shorthand for the usual case, where the bypass permission lifts the flag.
     */
    private void assertDeniedInsideOnly(Function<StandInPlayer, Event> event, String message) {
        assertDeniedInsideOnly(event, message, true);
    }

    /**
     * Fires the event for bob inside, bob outside and the bypass player inside; only bob inside,
     * and the bypass player where the flag knows no bypass, are cancelled. Bob is told the message.
     */
    private void assertDeniedInsideOnly(Function<StandInPlayer, Event> event, String message, boolean bypassable) {
        // Bob is moved before each event is built because the builder reads his current location
        // through blockAt or getLocation when it is applied.
        bob.teleport(in());
        assertTrue(harness.fire(event.apply(bob)).isCancelled(), "inside");
        if (message != null) {
            assertEquals(message, lastMessage(bob));
        }
        // The same event outside the region must pass, showing the denial depends on the region
        // and not on the flag alone.
        bob.teleport(out());
        assertFalse(harness.fire(event.apply(bob)).isCancelled(), "outside");
        byp.teleport(in());
        // With bypassable false, as used for pvp and natural-health-regen, byp's event inside is
        // expected to be cancelled too.
        assertEquals(!bypassable, harness.fire(event.apply(byp)).isCancelled(), "bypass");
    }

    private PlayerInteractEvent rightClick(StandInPlayer player, Material item, Block block) {
        // A right-click on the top face of the block with a new stack of the item in the main
        // hand, which the plugin sees as using that item on the block.
        return new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, new ItemStack(item), block, BlockFace.UP, EquipmentSlot.HAND);
    }

    private Block blockAt(StandInPlayer player) {
        return player.getLocation().getBlock();
    }

    @Test
    void blockBreakAndPlaceAndTheBlacklist() {
        flag("block-break", "deny");
        // The target is the block at each player's feet, so it lies inside or outside together
        // with the player.
        assertDeniedInsideOnly(p -> new BlockBreakEvent(blockAt(p), p), "You cannot break blocks here.");
        flag("block-place", "deny");
        assertDeniedInsideOnly(p -> new BlockPlaceEvent(blockAt(p), blockAt(p).getState(), blockAt(p), new ItemStack(Material.DIRT), p, true),
                "You cannot place blocks here.");
        // block-place is cleared first so that the next denial can come only from the blacklist,
        // which its separate message confirms.
        flag("block-place", "unset");
        flag("block-place-blacklist", "tnt");
        assertDeniedInsideOnly(p -> {
            // The block is set to TNT before the event so the placed block the listener reads
            // matches the item being placed.
            blockAt(p).setType(Material.TNT);
            return new BlockPlaceEvent(blockAt(p), blockAt(p).getState(), blockAt(p), new ItemStack(Material.TNT), p, true);
        }, "That block cannot be placed here.");
    }

    @Test
    void entityPlacementAndInteractions() {
        flag("entity-place", "deny");
        // An armor stand placed by right-click and an item frame hung through HangingPlaceEvent
        // both fall under entity-place and share one message.
        assertDeniedInsideOnly(p -> rightClick(p, Material.ARMOR_STAND, blockAt(p)), "You cannot place that here.");
        assertDeniedInsideOnly(p -> new HangingPlaceEvent(new StandInEntity(EntityType.ITEM_FRAME, p.getLocation()), p,
                blockAt(p), BlockFace.NORTH, new ItemStack(Material.ITEM_FRAME)), "You cannot place that here.");
        flag("interact", "deny");
        // A null message means only the cancellation is checked, not what bob is told.
        assertDeniedInsideOnly(p -> rightClick(p, Material.APPLE, blockAt(p)), null);
        flag("interact-entity", "deny");
        assertDeniedInsideOnly(p -> new PlayerInteractEntityEvent(p, new StandInEntity(EntityType.COW, p.getLocation()),
                EquipmentSlot.HAND), null);
    }

    @Test
    void fireLighterLavaLiquidFlowAndPortals() {
        flag("lighter", "deny");
        assertDeniedInsideOnly(p -> rightClick(p, Material.FLINT_AND_STEEL, blockAt(p)), "You cannot light fires here.");
        flag("lava-flow", "deny");
        assertDeniedInsideOnly(p -> new PlayerBucketEmptyEvent(p, blockAt(p), BlockFace.UP, Material.LAVA_BUCKET),
                "You cannot use lava here.");
        flag("fire-spread", "deny");
        // Fire spread has no player, so the inside and outside blocks are checked directly rather
        // than through the helper.
        assertTrue(harness.fire(new BlockIgniteEvent(in().getBlock(), BlockIgniteEvent.IgniteCause.SPREAD, null, null)).isCancelled());
        assertFalse(harness.fire(new BlockIgniteEvent(out().getBlock(), BlockIgniteEvent.IgniteCause.SPREAD, null, null)).isCancelled());
        flag("water-flow", "deny");
        // x 21 is one block past zone's east edge at 20. Water flowing west from it enters the
        // region and is cancelled, while water flowing east stays outside and passes.
        Block border = new Location(in().getWorld(), 21, 65, 10).getBlock();
        border.setType(Material.WATER);
        assertTrue(harness.fire(new BlockFromToEvent(border, border.getRelative(BlockFace.WEST))).isCancelled());
        assertFalse(harness.fire(new BlockFromToEvent(border, border.getRelative(BlockFace.EAST))).isCancelled());

        flag("portal", "deny");
        // The event has no entity here, so the region can only be found from the position of the
        // blocks in its list.
        PortalCreateEvent inside = new PortalCreateEvent(List.of(in().getBlock().getState()), in().getWorld(), null,
                PortalCreateEvent.CreateReason.FIRE);
        assertTrue(harness.fire(inside).isCancelled());
        assertFalse(harness.fire(new PortalCreateEvent(List.of(out().getBlock().getState()), in().getWorld(), null,
                PortalCreateEvent.CreateReason.FIRE)).isCancelled());
        // With lighter cleared, flint and steel on obsidian is still refused, now by the portal
        // flag, as the portal message rather than the lighter message shows.
        flag("lighter", "unset");
        assertDeniedInsideOnly(p -> {
            blockAt(p).setType(Material.OBSIDIAN);
            return rightClick(p, Material.FLINT_AND_STEEL, blockAt(p));
        }, "Portals are not allowed here.");
    }

    @Test
    void dropsAndChorusFruit() {
        flag("drop", "deny");
        assertDeniedInsideOnly(p -> new PlayerDropItemEvent(p, new StandInEntity(EntityType.ITEM, p.getLocation())),
                "You cannot drop items here.");
        flag("chorus-fruit-teleport", "deny");
        bob.teleport(in());
        // Chorus fruit is refused at the moment of eating inside the region.
        assertTrue(harness.fire(new PlayerItemConsumeEvent(bob, new ItemStack(Material.CHORUS_FRUIT))).isCancelled());
        assertEquals("Chorus fruit teleports are not allowed here.", lastMessage(bob));
        bob.teleport(out());
        // A chorus teleport that starts outside and ends inside is also cancelled, so the flag
        // guards the destination as well.
        PlayerTeleportEvent into = new PlayerTeleportEvent(bob, out(), in(), PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT);
        assertTrue(harness.fire(into).isCancelled());
    }

    @Test
    void enderPearlsAreStoppedAtLaunchAndPulledBackOnLanding() {
        flag("enderpearl", "deny");
        bob.teleport(in());
        StandInProjectile pearl = new StandInProjectile(EntityType.ENDER_PEARL, in(), bob);
        // The launch is cancelled and the pearl entity is removed, which is why isValid turns
        // false.
        assertTrue(harness.fire(new ProjectileLaunchEvent(pearl)).isCancelled());
        assertFalse(pearl.isValid());
        assertEquals("Ender pearls are not allowed here.", lastMessage(bob));

        bob.teleport(out());
        // The landing into zone is not checked for cancellation. Instead its destination is
        // rewritten to the centre of bob's starting block: out() at 50 becomes 50.5 on x and z.
        PlayerTeleportEvent landing = new PlayerTeleportEvent(bob, out(), in(), PlayerTeleportEvent.TeleportCause.ENDER_PEARL);
        harness.fire(landing);
        assertEquals(50.5, landing.getTo().getX());
        assertEquals(50.5, landing.getTo().getZ());
        // A pearl that hits inside the region is removed on impact.
        StandInProjectile landed = new StandInProjectile(EntityType.ENDER_PEARL, in(), bob);
        harness.fire(new ProjectileHitEvent(landed, null, in().getBlock(), BlockFace.UP));
        assertFalse(landed.isValid());
        // Bob was at out() when the pearl hit. After he is moved inside, he is back at out()
        // within three ticks, so the location at impact is what he returns to.
        bob.teleport(in());
        harness.tick(3);
        assertEquals(out(), bob.getLocation());

        byp.teleport(in());
        // byp's launch inside passes, so the pearl flag honours the bypass.
        assertFalse(harness.fire(new ProjectileLaunchEvent(new StandInProjectile(EntityType.ENDER_PEARL, in(), byp))).isCancelled());
    }

    @Test
    void elytraTridentsAndWindCharges() {
        flag("use-elytra", "deny");
        // Putting an elytra on through an armour-slot click counts as using it.
        assertDeniedInsideOnly(p -> new InventoryClickEvent(p, InventoryType.SlotType.ARMOR, 38, ClickType.LEFT, null,
                new ItemStack(Material.ELYTRA), -1), "Elytra are not allowed here.");
        assertDeniedInsideOnly(p -> rightClick(p, Material.ELYTRA, blockAt(p)), "Elytra are not allowed here.");
        bob.teleport(out());
        bob.setGliding(true);
        // A gliding player crossing from outside into zone has gliding switched off by the move.
        harness.fire(new PlayerMoveEvent(bob, out(), in()));
        assertFalse(bob.isGliding());

        flag("trident", "deny");
        assertDeniedInsideOnly(p -> rightClick(p, Material.TRIDENT, blockAt(p)), "Tridents are not allowed here.");
        // Tridents are stopped both at the right-click and at launch.
        assertDeniedInsideOnly(p -> new ProjectileLaunchEvent(new StandInProjectile(EntityType.TRIDENT, p.getLocation(), p)),
                "Tridents are not allowed here.");

        flag("use-wind-charge", "deny");
        assertDeniedInsideOnly(p -> rightClick(p, Material.WIND_CHARGE, blockAt(p)), "Wind charges are not allowed here.");
        // Wind charges are stopped both at the right-click and when the charge entity spawns.
        assertDeniedInsideOnly(p -> new EntitySpawnEvent(new StandInProjectile(EntityType.WIND_CHARGE, p.getLocation(), p)),
                "Wind charges are not allowed here.");
        StandInProjectile charge = new StandInProjectile(EntityType.WIND_CHARGE, out(), bob);
        // The charge sits outside and was shot by bob, so only the hit player's position decides
        // the outcome, and the hit is cancelled inside the region.
        assertDeniedInsideOnly(p -> new EntityDamageByEntityEvent(charge, p, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION,
                new DamageSource(new DamageType("minecraft:wind_charge"), charge, bob), 1.0), null);
    }

    @Test
    void windChargeBurstShieldsPlayersInDeniedRegionsFromTheLaunch() {
        flag("use-wind-charge", "deny");
        bob.teleport(in());
        byp.teleport(in());
        // The charge belongs to byp, but his bypass does not cover others: after the burst, bob's
        // next velocity change inside the denied region is cancelled while byp's own is not.
        StandInProjectile charge = new StandInProjectile(EntityType.WIND_CHARGE, in(), byp);
        harness.fire(new EntityExplodeEvent(charge, in(), new ArrayList<>(), 1F));
        assertTrue(harness.fire(new PlayerVelocityEvent(bob, new Vector(0, 2, 0))).isCancelled());
        assertFalse(harness.fire(new PlayerVelocityEvent(byp, new Vector(0, 2, 0))).isCancelled());
    }

    @Test
    void knockbackFromWindChargesIsZeroedAndPlainKnockbackPassesThrough() {
        flag("use-wind-charge", "deny");
        bob.teleport(in());
        StandInProjectile charge = new StandInProjectile(EntityType.WIND_CHARGE, in(), byp);
        EntityKnockbackByEntityEvent byCharge = new EntityKnockbackByEntityEvent(bob, charge,
                EntityKnockbackEvent.Cause.EXPLOSION, new Vector(0, 1, 0));
        // Knockback credited to a wind charge is cancelled, and its final vector is also set to
        // length zero.
        assertTrue(harness.fire(byCharge).isCancelled());
        assertEquals(0.0, byCharge.getFinalKnockback().length());
        // A source-less knockback also reaches the by-entity handler, which must leave it be
        // rather than fail on it.
        List<LogRecord> failures = new ArrayList<>();
        // Collects every record the server logger publishes while the plain event runs, so a
        // listener failure logged by the server fails the test.
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                failures.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        harness.server.getLogger().addHandler(capture);
        EntityKnockbackEvent plain = new EntityKnockbackEvent(bob, EntityKnockbackEvent.Cause.DAMAGE, new Vector(0, 1, 0));
        assertFalse(harness.fire(plain).isCancelled());
        // Removed before the assertions so the handler collects only during the plain event.
        harness.server.getLogger().removeHandler(capture);
        // Length 1.0 is the untouched input vector 0,1,0.
        assertEquals(1.0, plain.getFinalKnockback().length());
        assertTrue(failures.isEmpty(), failures.toString());
    }

    @Test
    void pvpAndReelingPlayers() {
        flag("pvp", "deny");
        byp.teleport(out());
        // The damager is the player under test and the victim is byp, placed outside first. Bob
        // hitting from inside is refused, and with bypassable false byp's hit on himself inside is
        // refused too, so pvp ignores the bypass.
        assertDeniedInsideOnly(p -> new EntityDamageByEntityEvent(p, byp, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0),
                "PvP is disabled here.", false);
        bob.teleport(in());
        // Reeling another player in with a fishing rod is refused inside the region.
        assertTrue(harness.fire(new PlayerFishEvent(bob, byp, PlayerFishEvent.State.CAUGHT_ENTITY)).isCancelled());
        assertEquals("You cannot reel players here.", lastMessage(bob));
    }

    @Test
    void vitalFlagsHoldHealthAndHungerAndHealOverTime() {
        flag("health-decay", "deny");
        // Poison damage counts as health decay.
        assertDeniedInsideOnly(p -> new EntityDamageEvent(p, EntityDamageEvent.DamageCause.POISON, 1.0), null);
        flag("hunger-decay", "deny");
        // A one-point drop in food level counts as hunger decay.
        assertDeniedInsideOnly(p -> new FoodLevelChangeEvent(p, p.getFoodLevel() - 1), null);
        bob.teleport(in());
        // Setting food to 20 is not a decrease, so it passes while hunger-decay is denied.
        assertFalse(harness.fire(new FoodLevelChangeEvent(bob, 20)).isCancelled());
        flag("natural-health-regen", "deny");
        // Natural regeneration is refused even for byp, because this flag is not lifted by the
        // bypass.
        assertDeniedInsideOnly(p -> new EntityRegainHealthEvent(p, 1.0, EntityRegainHealthEvent.RegainReason.REGEN), null, false);
        flag("invincible", "allow");
        bob.teleport(in());
        // invincible allow cancels fall damage, which no decay flag covers.
        assertTrue(harness.fire(new EntityDamageEvent(bob, EntityDamageEvent.DamageCause.FALL, 5.0)).isCancelled());
        flag("invincible", "unset");

        flag("heal-amount", "2");
        flag("heal-delay", "0");
        flag("feed-amount", "2");
        flag("feed-delay", "0");
        // With 2 per step and no delay, health needs eight steps from 5 to the 20 cap, the last
        // one clipped, and food needs nine from 3 to 20; 45 ticks must fit all of them.
        bob.setHealth(5.0);
        bob.setFoodLevel(3);
        harness.tick(45);
        assertEquals(20.0, bob.getHealth());
        assertEquals(20, bob.getFoodLevel());
    }

    @Test
    void adventureModeWhereBuildingIsDeniedAndSurvivalOnLeaving() {
        flag("build", "deny");
        bob.teleport(out());
        // The move event into zone, followed by two ticks, puts bob in adventure mode because
        // building is denied there.
        harness.fire(new PlayerMoveEvent(bob, out(), in()));
        bob.teleport(in());
        harness.tick(2);
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        // Leaving the region, again followed by two ticks, switches him back to survival.
        harness.fire(new PlayerMoveEvent(bob, in(), out()));
        bob.teleport(out());
        harness.tick(2);
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
    }

    @Test
    void ownersAndMembersBypassByConfigAndDenialsAreThrottled() {
        flag("block-break", "deny");
        bob.teleport(in());
        assertTrue(harness.fire(new BlockBreakEvent(blockAt(bob), bob)).isCancelled());
        // told counts the messages after the first denial. An immediate second denial must leave
        // the count unchanged, because repeated notices within the cooldown are suppressed.
        int told = harness.received(bob).size();
        assertTrue(harness.fire(new BlockBreakEvent(blockAt(bob), bob)).isCancelled());
        assertEquals(told, harness.received(bob).size(), "second denial within the cooldown is silent");

        harness.run(harness.server.getConsoleSender(), "smprg member add zone bob");
        // As a member, bob is no longer stopped by block-break.
        assertFalse(harness.fire(new BlockBreakEvent(blockAt(bob), bob)).isCancelled());
        flag("drop", "deny");
        assertTrue(harness.fire(new PlayerDropItemEvent(bob, new StandInEntity(EntityType.ITEM, in()))).isCancelled(),
                "drop is not among the members' bypass flags");
    }
}
