// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, END_GATEWAY, CHORUS_FRUIT, DISMOUNT,
        EXIT_BED, CONSUMABLE_EFFECT, UNKNOWN
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    // Its own handler list, as in Bukkit: PlayerMoveEvent handlers never see a teleport.
    public static Object getHandlerList() {
        return PlayerTeleportEvent.class;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
