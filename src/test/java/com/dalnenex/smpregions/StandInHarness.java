package com.dalnenex.smpregions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the plugin in the stand-in server the way the console host does, and runs commands.
 */
final class StandInHarness implements AutoCloseable {
    final StandInServer server = new StandInServer();
    final SMPRegions plugin;

    StandInHarness(File dataDir) throws Exception {
        server.createWorld("world");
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
