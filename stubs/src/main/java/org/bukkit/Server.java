// Stand-in for the Bukkit API (implemented by standin.StandInServer).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    World getWorld(String name);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(String name);

    boolean isPrimaryThread();

    boolean dispatchCommand(CommandSender sender, String line);

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    /** Stand-in only: where player and console messages go; name is a player's or "console". */
    void output(String name, String text);

    /** Stand-in only: a node's plugin.yml default, or null when no plugin declares it. */
    String permissionDefault(String node);

    /** Stand-in only: the plugin.yml command of the plugin, or null. */
    PluginCommand getPluginCommand(Plugin plugin, String name);
}
