// Stand-in for the Bukkit API: an in-memory world (blocks with material, data byte, container
// contents and sign lines; time; plugin chunk tickets). Every chunk counts as loaded.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class World {
    /** One stored block; absent positions are air. */
    public static final class Cell {
        public Material type = Material.AIR;
        public byte data;
        public ItemStack[] contents;
        public String[] lines;
    }

    private final String name;
    private final Map<String, Cell> blocks = new ConcurrentHashMap<>();
    private final Map<Plugin, Set<Long>> chunkTickets = new ConcurrentHashMap<>();
    private volatile long fullTime;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The stored block, or null for air; with create, a stored air cell is made. */
    public Cell cell(int x, int y, int z, boolean create) {
        String key = x + "," + y + "," + z;
        return create ? blocks.computeIfAbsent(key, ignored -> new Cell()) : blocks.get(key);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /**
     * Fixed here; Bukkit gives each world its own height range, which varies by dimension and
     * settings.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /**
     * Fixed here; a Bukkit world keeps a spawn point that can be moved.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    public long getTime() {
        return Math.floorMod(fullTime, 24000L);
    }

    public void setTime(long time) {
        // Here the clock may move back within the day (full time 30000 with setTime(1000) gives
        // 25000); a Bukkit server always moves it forward to the next such time of day.
        fullTime = fullTime - getTime() + Math.floorMod(time, 24000L);
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    public boolean addPluginChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        return chunkTickets.computeIfAbsent(plugin, ignored -> ConcurrentHashMap.newKeySet()).add(chunkKey(chunkX, chunkZ));
    }

    public boolean removePluginChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        Set<Long> tickets = chunkTickets.get(plugin);
        return tickets != null && tickets.remove(chunkKey(chunkX, chunkZ));
    }

    public void removePluginChunkTickets(Plugin plugin) {
        chunkTickets.remove(plugin);
    }

    /** Stand-in only: "chunkX,chunkZ" of every ticket, for the console's tickets verb and tests. */
    public List<String> pluginChunkTickets() {
        List<String> out = new ArrayList<>();
        for (Set<Long> tickets : chunkTickets.values()) {
            for (long key : tickets) {
                out.add((int) (key >> 32) + "," + (int) key);
            }
        }
        out.sort(null);
        return out;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
