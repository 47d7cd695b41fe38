/*
 * Cancels player-versus-player actions where the "pvp" flag is denied for either side. The damage
 * handler covers melee hits and projectile hits whose shooter is a player, and the fish handler
 * covers pulling a player with a fishing rod. Both handlers resolve the flag for each player at
 * that player's own location through the player state service cache. They combine the two results
 * with the same either-side rule and send a rate-limited message to the acting player on denial.
 * Neither handler checks a bypass permission.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerFishEvent;

public final class PvpRestrictionListener implements Listener {
    private final SMPRegions plugin;

    public PvpRestrictionListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        // Damage from non-player entities, or from projectiles whose shooter is not a player,
        // yields null and is left alone.
        Player attacker = attackingPlayer(event.getDamager());
        if (attacker == null) {
            return;
        }
        Player victim = (Player) event.getEntity();
        FlagState attackerState = plugin.playerStateService().resolveCachedPlayerFlag(
                attacker,
                attacker.getLocation(),
                "pvp",
                plugin.regionManager());
        FlagState victimState = plugin.playerStateService().resolveCachedPlayerFlag(
                victim,
                victim.getLocation(),
                "pvp",
                plugin.regionManager());
        // Standing in a denied region both protects a player and stops them from attacking; for
        // example, an attacker where pvp is not denied hitting a victim where it is denied is
        // still cancelled.
        if (isPvpDenied(attackerState, victimState)) {
            event.setCancelled(true);
            plugin.actionMessageThrottle().sendRateLimited(attacker, plugin.textBridge(), "messages.denied-pvp");
        }
    }

    private Player attackingPlayer(Entity damager) {
        if (damager instanceof Player) {
            return (Player) damager;
        }
        if (!(damager instanceof Projectile)) {
            return null;
        }
        Object shooter = ((Projectile) damager).getShooter();
        return shooter instanceof Player ? (Player) shooter : null;
    }

    /**
     * Returns true only for the CAUGHT_ENTITY state with a player caught; every other fishing
     * state returns false.
     */
    static boolean isPlayerReel(PlayerFishEvent.State state, boolean caughtEntityIsPlayer) {
        return state == PlayerFishEvent.State.CAUGHT_ENTITY && caughtEntityIsPlayer;
    }

    static boolean isPvpDenied(FlagState actorState, FlagState targetState) {
        return actorState == FlagState.DENY || targetState == FlagState.DENY;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        Entity caughtEntity = event.getCaught();
        if (!isPlayerReel(event.getState(), caughtEntity instanceof Player)) {
            return;
        }

        Player fisher = event.getPlayer();
        // The cast cannot fail, because isPlayerReel returned true only when the caught entity is
        // a Player.
        Player caughtPlayer = (Player) caughtEntity;
        FlagState fisherState = plugin.playerStateService().resolveCachedPlayerFlag(
                fisher,
                fisher.getLocation(),
                "pvp",
                plugin.regionManager());
        FlagState caughtPlayerState = plugin.playerStateService().resolveCachedPlayerFlag(
                caughtPlayer,
                caughtPlayer.getLocation(),
                "pvp",
                plugin.regionManager());
        if (!isPvpDenied(fisherState, caughtPlayerState)) {
            return;
        }

        event.setCancelled(true);
        plugin.actionMessageThrottle().sendRateLimited(fisher, plugin.textBridge(), "messages.denied-player-reel");
    }
}
