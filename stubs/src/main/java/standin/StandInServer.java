// Stand-in server behind the Bukkit API: an in-memory server with worlds, players,
// plugins, an event bus, a tick scheduler and a command map. It is not Minecraft; it lets the
// plugin's own code run.
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTimeUpdate;
import de.oliver.fancyholograms.api.FancyHologramsPlugin;
import eu.decentsoftware.holograms.api.DHAPI;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private final Logger logger = Logger.getLogger("Server");
    private final SimplePluginManager pluginManager = new SimplePluginManager(logger);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<String, Player> players = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<String, UUID> seen = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private volatile Thread primaryThread = Thread.currentThread();
    private volatile BiConsumer<String, String> output = (name, text) -> { };

    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();

    public StandInServer() {
        Bukkit.setServer(this);
        PacketEvents.setAPI(null);
    }

    /** Stand-in only: runs as Folia, where the Bukkit scheduler refuses all work. */
    public void setFolia(boolean folia) {
        scheduler.setFolia(folia);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    /**
     * Stand-in only: installs a stand-in third-party plugin, enabled: packetevents,
     * decentholograms or fancyholograms. Call it before loading the plugin under test.
     */
    public void install(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "packetevents":
                PacketEvents.setAPI(new PacketEventsAPI<Object>(ServerVersion.V_1_21_11));
                pluginManager.addPlugin(new StandInPlugin("packetevents", this));
                break;
            case "decentholograms":
                DHAPI.clear();
                pluginManager.addPlugin(new StandInPlugin("DecentHolograms", this));
                break;
            case "fancyholograms":
                FancyHologramsPlugin.reset();
                pluginManager.addPlugin(new StandInPlugin("FancyHolograms", this));
                break;
            default:
                throw new IllegalArgumentException("no stand-in plugin " + name);
        }
    }

    /** Stand-in only: the time of day last sent to the player, or the world time without packetevents. */
    public long shownTimeOfDay(Player player) {
        Long shown = PacketEvents.getAPI() == null ? null
                : PacketEvents.getAPI().getPlayerManager().shownTimeOfDay(player.getUniqueId());
        return shown == null ? player.getWorld().getTime() : shown;
    }

    public Logger getLogger() {
        return logger;
    }

    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Lookup is exact and case-sensitive here, whereas a real server keys worlds by lower-cased
     * name, so another case finds nothing.
     */
    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    /**
     * The result is a copy taken now, so later joins and quits do not show in it, unlike the live
     * view a real server returns.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    /**
     * Only an exact, case-insensitive name matches; Bukkit's getPlayer also falls back to an
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Online, then seen before, then a never-seen offline player with the offline-mode UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayer(name);
        if (online != null) {
            return online;
        }
        UUID known = seen.get(name.toLowerCase(Locale.ROOT));
        UUID uniqueId = known != null ? known
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return uniqueId;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean hasPlayedBefore() {
                return known != null;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    /**
     * The primary thread is whichever thread built the server or last called tick, not a dedicated
     * server thread.
     */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        return commandMap.dispatch(sender, line);
    }

    /** Stand-in only: where player and console messages go; name is a player's or "console". */
    public void setOutput(BiConsumer<String, String> output) {
        this.output = output;
    }

    public void output(String name, String text) {
        output.accept(name, text);
    }

    public String permissionDefault(String node) {
        return permissionDefaults.get(node.toLowerCase(Locale.ROOT));
    }

    public PluginCommand getPluginCommand(Plugin plugin, String name) {
        org.bukkit.command.Command command = commandMap.getCommand(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    /** Stand-in only: creates and loads a world, with a WorldLoadEvent. */
    public World createWorld(String name) {
        // Only WorldLoadEvent is fired; a real server fires WorldInitEvent before it.
        World world = new World(name);
        worlds.put(name, world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    /** Stand-in only: a player joins at the spawn of the first world. */
    public StandInPlayer join(String name, boolean op, String locale) {
        // The UUID comes from the name and is remembered under its lower-cased form, so a rejoin
        // in any case keeps it; a real online-mode server takes it from the account.
        UUID uniqueId = seen.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                ignored -> UUID.nameUUIDFromBytes(("Player:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        StandInPlayer player = new StandInPlayer(name, uniqueId, getWorlds().get(0).getSpawnLocation());
        player.setOp(op);
        if (locale != null) {
            player.setLocale(locale);
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        // Only the join event is fired; the pre-login and login events a real server fires first
        // never reach listeners here.
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
    }

    /** Stand-in only: advances the world clocks and runs due tasks. */
    public void tick() {
        primaryThread = Thread.currentThread();
        for (World world : getWorlds()) {
            world.setFullTime(world.getFullTime() + 1);
        }
        scheduler.tick();
        // As a server does, every second each player is sent the time of the world.
        if (PacketEvents.getAPI() != null && scheduler.currentTick() % 20 == 0) {
            for (Player player : getOnlinePlayers()) {
                PacketEvents.getAPI().getPlayerManager().sendPacket(player,
                        new WrapperPlayServerTimeUpdate(player.getWorld().getFullTime(), player.getWorld().getTime()));
            }
        }
    }

    /**
     * Stand-in only: loads plugin.yml and the main class through the given loader, binds the
     * declared commands and enables the plugin. Returns the plugin, enabled or not.
     */
    public JavaPlugin loadPlugin(ClassLoader loader, File dataFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("plugin.yml not found");
            }
            description = new PluginDescriptionFile(in);
        }
        // The plugin is loaded and then enabled at once, with none of the depend or softdepend
        // checks or load ordering of Bukkit's loader.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(dataFolder, description.getName()));
        permissionDefaults.putAll(description.permissionDefaults());
        for (Map.Entry<String, Map<String, Object>> declared : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(declared.getKey(), plugin);
            Object usage = declared.getValue() == null ? null : declared.getValue().get("usage");
            if (usage != null) {
                command.setUsage(String.valueOf(usage));
            }
            commandMap.register(description.getName(), command);
        }
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        enablePlugin(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    /** As Bukkit does: onDisable, then its tasks and listeners are dropped. */
    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        scheduler.cancelAll(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Stand-in only: drops a plugin as a crashed server would, without onDisable. */
    public void dropPlugin(JavaPlugin plugin) {
        scheduler.cancelAll(plugin);
        pluginManager.unregisterAll(plugin);
        pluginManager.removePlugin(plugin);
        commandMap.unregisterOwnedBy(plugin);
    }
}
