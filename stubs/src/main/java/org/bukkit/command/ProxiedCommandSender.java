// Stand-in for the Bukkit API (Adventure's Bukkit platform checks for it).
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
