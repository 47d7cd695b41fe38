package com.dalnenex.smpregions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plugin in the stand-in server the way the console host does, and runs commands.
 */
final class StandInHarness implements AutoCloseable {
    final StandInServer server = new StandInServer();
    final File dataDir;
    SMPRegions plugin;

    /** Installs the named stand-in plugins first, as the console host's --with does. */
    StandInHarness(File dataDir, String... standIns) throws Exception {
        this.dataDir = dataDir;
        for (String standIn : standIns) {
            server.install(standIn);
        }
        server.createWorld("world");
        plugin = (SMPRegions) server.loadPlugin(StandInHarness.class.getClassLoader(), dataDir);
    }

    /** Drops the plugin as a crashed server would and starts a fresh one on the same data. */
    void crash() throws Exception {
        server.dropPlugin(plugin);
        plugin = (SMPRegions) server.loadPlugin(StandInHarness.class.getClassLoader(), dataDir);
    }

    StandInPlayer join(String name, boolean op, String locale) {
        return server.join(name, op, locale);
    }

    /** The messages the sender received for this command line, colour codes stripped. */
    List<String> run(CommandSender sender, String line) {
        List<String> before = received(sender);
        server.dispatchCommand(sender, line);
        List<String> after = received(sender);
        return new ArrayList<>(after.subList(before.size(), after.size()));
    }

    List<String> received(CommandSender sender) {
        List<String> raw = sender instanceof StandInPlayer ? ((StandInPlayer) sender).receivedMessages()
                : server.getConsoleSender().receivedMessages();
        List<String> out = new ArrayList<>();
        for (String line : raw) {
            out.add(line.replaceAll("\u00A7.", ""));
        }
        return out;
    }

    <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** A click on a block with the item in the player's main hand, as the console's click verb. */
    PlayerInteractEvent click(StandInPlayer player, Action action, int x, int y, int z, boolean sneak) {
        player.setSneaking(sneak);
        PlayerInteractEvent event = fire(new PlayerInteractEvent(player, action,
                player.getInventory().getItemInMainHand(), player.getWorld().getBlockAt(x, y, z), BlockFace.UP,
                EquipmentSlot.HAND));
        player.setSneaking(false);
        return event;
    }

    /** Gives the wand and selects the two corners with it. */
    void select(StandInPlayer player, int x1, int y1, int z1, int x2, int y2, int z2) {
        run(player, "smprg wand");
        click(player, Action.LEFT_CLICK_BLOCK, x1, y1, z1, false);
        click(player, Action.RIGHT_CLICK_BLOCK, x2, y2, z2, false);
    }

    /** Runs ticks, letting async work finish between them, until the condition holds. */
    void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            server.tick();
            server.getScheduler().awaitAsync(1000L);
            Thread.sleep(5L);
        }
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    @Override
    public void close() {
        server.disablePlugin(plugin);
    }
}
