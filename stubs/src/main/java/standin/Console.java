// Stand-in console host: starts the stand-in server with a world named "world", loads a plugin jar
// and reads verbs from standard input (see README). Not a Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final StandInServer server;
    private final File jar;
    private final File dataDir;
    private final boolean folia;
    private JavaPlugin plugin;

    private Console(StandInServer server, File jar, File dataDir, boolean folia) {
        this.server = server;
        this.jar = jar;
        this.dataDir = dataDir;
        this.folia = folia;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ConsoleHandler stdout = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        root.addHandler(stdout);

        List<String> rest = new ArrayList<>(Arrays.asList(args));
        File dataDir = new File(option(rest, "--data", "run"));
        String with = option(rest, "--with", "");
        boolean folia = rest.remove("--folia");
        if (rest.size() != 1) {
            System.err.println("usage: java -jar <host jar> <plugin jar> [--data DIR] [--folia] [--with packetevents|decentholograms|fancyholograms,...]");
            System.exit(2);
        }
        StandInServer server = new StandInServer();
        server.setFolia(folia);
        for (String name : with.split(",")) {
            if (!name.isBlank()) {
                server.install(name.trim());
            }
        }
        server.setOutput((name, text) -> System.out.println("[" + name + "] " + strip(text)));
        server.createWorld("world");
        Console console = new Console(server, new File(rest.get(0)), dataDir, folia);
        console.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                console.run(line);
            } catch (RuntimeException failure) {
                System.out.println("[host] error: " + failure);
            }
        }
        server.disablePlugin(console.plugin);
        System.out.println("[host] disabled " + console.plugin.getName());
        System.exit(0);
    }

    private static String option(List<String> args, String name, String fallback) {
        int index = args.indexOf(name);
        if (index < 0 || index + 1 >= args.size()) {
            return fallback;
        }
        String value = args.get(index + 1);
        args.subList(index, index + 2).clear();
        return value;
    }

    static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00A7.", "");
    }

    private void load() throws Exception {
        plugin = server.loadPlugin(new PluginClassLoader(jar.toURI().toURL(), folia), dataDir);
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private Block block(Player player, String[] words, int from) {
        return player.getWorld().getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private void report(String verb, Event event) {
        System.out.println("[host] " + verb + (event.isCancelled() ? " cancelled" : " applied"));
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+");
        String rest = words.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "console":
                if (!server.dispatchCommand(server.getConsoleSender(), rest)) {
                    System.out.println("[host] unknown command");
                }
                break;
            case "as":
                if (!server.dispatchCommand(player(words[1]), rest.substring(words[1].length()).trim())) {
                    System.out.println("[host] unknown command");
                }
                break;
            case "join":
                server.join(words[1], words.length > 2 && words[2].equals("op"),
                        words.length > 3 ? words[3] : words.length > 2 && !words[2].equals("op") ? words[2] : null);
                break;
            case "quit":
                server.quit(player(words[1]));
                break;
            case "perm":
                player(words[1]).setPermission(words[2], words.length > 3 ? Boolean.valueOf(words[3]) : Boolean.TRUE);
                break;
            case "hold":
                player(words[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT))));
                break;
            case "click": {
                StandInPlayer player = player(words[1]);
                boolean sneak = words.length > 6 && words[6].equals("sneak");
                player.setSneaking(sneak);
                ItemStack item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
                // The clicked face is always UP and the hand is always the main hand, whereas a
                // real server passes the face and hand of the actual click.
                PlayerInteractEvent event = new PlayerInteractEvent(player,
                        words[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, item,
                        block(player, words, 3), BlockFace.UP, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(event);
                player.setSneaking(false);
                report("click", event);
                break;
            }
            case "place": {
                StandInPlayer player = player(words[1]);
                Block block = block(player, words, 2);
                BlockState replaced = block.getState();
                Material material = Material.valueOf(words[5].toUpperCase(Locale.ROOT));
                block.setType(material);
                // The block placed against is always the one below, and canBuild is always true,
                // whereas a real server passes the block that was clicked and works out canBuild
                // itself.
                BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN),
                        new ItemStack(material), player, true);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    replaced.update(true, false);
                }
                report("place", event);
                break;
            }
            case "break": {
                StandInPlayer player = player(words[1]);
                Block block = block(player, words, 2);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    block.setType(Material.AIR);
                }
                report("break", event);
                break;
            }
            case "move":
                move(player(words[1]), words);
                break;
            case "damage": {
                StandInPlayer player = player(words[1]);
                EntityDamageEvent.DamageCause cause = EntityDamageEvent.DamageCause.valueOf(words[2].toUpperCase(Locale.ROOT));
                double amount = Double.parseDouble(words[3]);
                EntityDamageEvent event = words.length > 4
                        ? new EntityDamageByEntityEvent(player(words[4]), player, cause, amount)
                        : new EntityDamageEvent(player, cause, amount);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // The event's damage is taken from health as it is, with none of the armour or
                    // absorption reduction that a real Minecraft server applies.
                    player.setHealth(Math.max(0D, player.getHealth() - event.getDamage()));
                }
                report("damage", event);
                System.out.println("[host] " + player.getName() + " health " + player.getHealth());
                break;
            }
            case "food": {
                StandInPlayer player = player(words[1]);
                FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, Integer.parseInt(words[2]));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    player.setFoodLevel(event.getFoodLevel());
                }
                report("food", event);
                System.out.println("[host] " + player.getName() + " food " + player.getFoodLevel());
                break;
            }
            case "block": {
                World world = server.getWorld(words[1]);
                Block block = world.getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                if (words.length > 5) {
                    block.setType(Material.valueOf(words[5].toUpperCase(Locale.ROOT)));
                }
                System.out.println("[host] block " + block);
                break;
            }
            case "world":
                server.createWorld(words[1]);
                break;
            case "tick":
                for (int i = 0, n = words.length > 1 ? Integer.parseInt(words[1]) : 1; i < n; i++) {
                    server.tick();
                }
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(words[1]));
                server.getScheduler().awaitAsync(5000L);
                break;
            case "time": {
                World world = server.getWorld(words[1]);
                StringBuilder shown = new StringBuilder();
                for (Player player : world.getPlayers()) {
                    shown.append(' ').append(player.getName()).append('=').append(server.shownTimeOfDay(player));
                }
                System.out.println("[host] time " + world.getName() + " " + world.getTime() + shown);
                break;
            }
            case "holograms":
                for (eu.decentsoftware.holograms.api.holograms.Hologram hologram : eu.decentsoftware.holograms.api.DHAPI.all()) {
                    System.out.println("[host] hologram " + hologram.getName() + " " + hologram.getLocation() + " " + strip(String.join("|", hologram.lines())));
                }
                for (de.oliver.fancyholograms.api.hologram.Hologram hologram
                        : de.oliver.fancyholograms.api.FancyHologramsPlugin.get().getHologramManager().all()) {
                    de.oliver.fancyholograms.api.data.TextHologramData data = (de.oliver.fancyholograms.api.data.TextHologramData) hologram.getData();
                    System.out.println("[host] hologram " + data.getName() + " " + data.getLocation() + " " + strip(String.join("|", data.getText())));
                }
                break;
            case "tickets":
                for (World world : server.getWorlds()) {
                    System.out.println("[host] tickets " + world.getName() + " " + world.pluginChunkTickets());
                }
                break;
            case "crash":
                server.dropPlugin(plugin);
                System.out.println("[host] crashed " + plugin.getName());
                load();
                break;
            default:
                System.out.println("[host] unknown verb " + words[0]);
        }
    }

    private void move(StandInPlayer player, String[] words) {
        Location from = player.getLocation();
        World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
        Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
        // A move into another world is raised as a teleport with cause PLUGIN, whatever would
        // really have carried the player there.
        PlayerMoveEvent event = world == from.getWorld() ? new PlayerMoveEvent(player, from, to)
                : new PlayerTeleportEvent(player, from, to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
            if (event.getTo().getWorld() != from.getWorld()) {
                server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player, from.getWorld()));
            }
        }
        report("move", event);
    }
}
