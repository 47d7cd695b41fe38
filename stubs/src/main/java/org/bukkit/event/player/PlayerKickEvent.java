// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    public PlayerKickEvent(Player player, String reason, String message) {
        // Reason and message are dropped here.
        super(player);
    }
}
