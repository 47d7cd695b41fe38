// Stand-in for the Bukkit API: the console, which holds every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().output("console", message);
    }

    /** Stand-in only: every message the console was sent. */
    public List<String> receivedMessages() {
        return new ArrayList<>(messages);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
