// Stand-in for the Bukkit API: labels in the knownCommands field, as RgAliasRegistrar reaches them.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /** Binds prefix:label always and the plain label when it is free; false when it was taken. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
        boolean free = knownCommands.putIfAbsent(label, command) == null;
        command.register(this);
        return free;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in only: forgets the plugin's commands and every runtime command, as a restart would. */
    public void unregisterOwnedBy(org.bukkit.plugin.Plugin plugin) {
        knownCommands.values().removeIf(command -> !(command instanceof PluginCommand)
                || ((PluginCommand) command).getPlugin() == plugin);
    }

    /** Runs a command line without its slash; false when the label is unknown. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command command = getCommand(parts[0]);
        return command == null ? null : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
