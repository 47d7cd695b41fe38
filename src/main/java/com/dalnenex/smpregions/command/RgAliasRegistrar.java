/*
 * Registers a bare /rg command at runtime by reaching into the server's command map through
 * reflection, and can remove it again. The registration is attempted only when WorldGuard is not
 * enabled and neither the map nor its raw knownCommands table already holds the label. The command
 * is registered, then checked to confirm the plain label really points at it; otherwise both keys
 * are rolled back. The map, table and command are stored only on success, and
 * unregisterIfRegistered uses them to delete the entries. Calls to the command go to
 * DynamicAliasCommand, which forwards them to the supplied executor and completer.
 */
package com.dalnenex.smpregions.command;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class RgAliasRegistrar {
    /**
     * Used both as the plain label and after the lowercase plugin-name prefix, so a plugin named
     * Foo ends up with the keys rg and foo:rg.
     */
    private static final String ALIAS = "rg";

    private final JavaPlugin plugin;
    private final CommandExecutor executor;
    private final TabCompleter completer;

    /**
     * All three fields are set together only after a successful registration and cleared together
     * on unregister. A null value means there is nothing to undo.
     */
    private CommandMap commandMap;
    private Map<String, Command> knownCommands;
    private Command registeredCommand;

    public RgAliasRegistrar(JavaPlugin plugin, CommandExecutor executor, TabCompleter completer) {
        this.plugin = plugin;
        this.executor = executor;
        this.completer = completer;
    }

    public boolean registerIfSafe() {
        // Makes repeated calls return true without registering a second command.
        if (this.registeredCommand != null) {
            return true;
        }

        // Either lookup may yield null when reflection fails; the availability check turns that
        // into a plain false.
        CommandMap currentCommandMap = resolveCommandMap();
        Map<String, Command> currentKnownCommands = resolveKnownCommands(currentCommandMap);
        if (!isAliasRegistrationAvailable(currentCommandMap, currentKnownCommands)) {
            return false;
        }

        Command command = new DynamicAliasCommand(this.executor, this.completer);
        // The lowercase plugin name is the fallback prefix, which is why rollback and unregister
        // also clear the prefixed key.
        if (!currentCommandMap.register(this.plugin.getName().toLowerCase(Locale.ROOT), command)) {
            return false;
        }

        // Roll back if the plain label ended up bound to a different command.
        if (currentKnownCommands.get(ALIAS) != command) {
            // Command.unregister only detaches the command from the map object. The label entries
            // are deleted below, each only if it still points at this command, so another plugin's
            // binding is kept.
            command.unregister(currentCommandMap);
            removeKnownCommand(currentKnownCommands, ALIAS, command);
            removeKnownCommand(currentKnownCommands, this.plugin.getName().toLowerCase(Locale.ROOT) + ":" + ALIAS, command);
            return false;
        }

        // Keeps the exact map objects that were written to, so unregister edits those same objects
        // instead of resolving them again.
        this.commandMap = currentCommandMap;
        this.knownCommands = currentKnownCommands;
        this.registeredCommand = command;
        return true;
    }

    private boolean isAliasRegistrationAvailable(CommandMap currentCommandMap, Map<String, Command> currentKnownCommands) {
        // An enabled WorldGuard disables the alias regardless of what the command map contains.
        if (isWorldGuardEnabled()) {
            return false;
        }

        if (currentCommandMap == null || currentKnownCommands == null) {
            return false;
        }

        // Both the map's own lookup and the raw table must be free of the label, so a key present
        // in only one of them still blocks registration.
        return currentCommandMap.getCommand(ALIAS) == null && !currentKnownCommands.containsKey(ALIAS);
    }

    public void unregisterIfRegistered() {
        // Returns early when nothing was registered, so repeated or early calls do nothing.
        if (this.registeredCommand == null || this.commandMap == null || this.knownCommands == null) {
            return;
        }

        this.registeredCommand.unregister(this.commandMap);
        removeKnownCommand(this.knownCommands, ALIAS, this.registeredCommand);
        removeKnownCommand(this.knownCommands, this.plugin.getName().toLowerCase(Locale.ROOT) + ":" + ALIAS, this.registeredCommand);
        this.registeredCommand = null;
        this.commandMap = null;
        this.knownCommands = null;
    }

    private boolean isWorldGuardEnabled() {
        Plugin worldGuard = Bukkit.getPluginManager().getPlugin("WorldGuard");
        return worldGuard != null && worldGuard.isEnabled();
    }

    // Uses the server's getCommandMap method if present, otherwise the plugin manager's commandMap field.
    private CommandMap resolveCommandMap() {
        // If the method is found but its result is not a CommandMap, the code falls through to the
        // field lookup. If the invocation throws, it returns null at once without trying the
        // field.
        Method getCommandMap = findMethod(Bukkit.getServer().getClass(), "getCommandMap");
        if (getCommandMap != null) {
            try {
                Object result = getCommandMap.invoke(Bukkit.getServer());
                if (result instanceof CommandMap commandMap) {
                    return commandMap;
                }
            } catch (Exception ignored) {
                return null;
            }
        }

        PluginManager pluginManager = Bukkit.getPluginManager();
        Field commandMapField = findField(pluginManager.getClass(), "commandMap");
        if (commandMapField == null) {
            return null;
        }

        try {
            Object result = commandMapField.get(pluginManager);
            if (!(result instanceof CommandMap commandMap)) {
                return null;
            }
            return commandMap;
        } catch (Exception ignored) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Command> resolveKnownCommands(CommandMap currentCommandMap) {
        if (currentCommandMap == null) {
            return null;
        }

        // The field is searched up the class chain from the map's runtime class, so a declaration
        // on a superclass is found.
        Field knownCommandsField = findField(currentCommandMap.getClass(), "knownCommands");
        if (knownCommandsField == null) {
            return null;
        }

        try {
            Object result = knownCommandsField.get(currentCommandMap);
            if (!(result instanceof Map<?, ?>)) {
                return null;
            }
            // The unchecked cast only verifies that the object is a Map; key and value types are
            // assumed.
            return (Map<String, Command>) result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Walks from the given class up to Object and returns the first declared match, made
     * accessible. It returns null once the chain is exhausted.
     */
    private Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private Method findMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                // Looks only for a parameterless method of that name.
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private void removeKnownCommand(Map<String, Command> currentKnownCommands, String key, Command command) {
        Command existing = currentKnownCommands.get(key);
        // The command is never null here, so a missing entry compares unequal and nothing is
        // removed. An entry rebound to another command is also left in place.
        if (command.equals(existing)) {
            currentKnownCommands.remove(key);
        }
    }

    /**
     * Adapts the supplied executor and completer to a Command object, so it can be placed in the
     * map without a plugin.yml entry.
     */
    private static final class DynamicAliasCommand extends Command {
        private final CommandExecutor executor;
        private final TabCompleter completer;

        private DynamicAliasCommand(CommandExecutor executor, TabCompleter completer) {
            super(ALIAS);
            this.executor = executor;
            this.completer = completer;
            setDescription("Main SMP Regions command.");
            setUsage("/" + ALIAS);
            setPermission("smpregions.command.use");
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // This command object and the label as typed are handed to the executor, and its
            // boolean result is returned unchanged.
            return this.executor.onCommand(sender, this, commandLabel, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // A missing completer, or one that returns null, falls back to Command's default
            // completion.
            if (this.completer == null) {
                return super.tabComplete(sender, alias, args);
            }
            List<String> result = this.completer.onTabComplete(sender, this, alias, args);
            return result != null ? result : super.tabComplete(sender, alias, args);
        }
    }
}
