/*
 * Keeps Survival or Adventure players in Survival where they may build and in Adventure where the
 * region rules deny building, whenever they move, teleport, join, change world or respawn, or when
 * all online players are refreshed. Each event leads to handle, which checks the setting, the
 * player's mode and build bypass, reuses or recomputes the build decision cached in the player's
 * state, and then schedules the mode change on the player through the plugin's foliaAPI.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.SMPRegionPlayerState;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BuildDeniedAdventureModeService {
    /**
     * How long a cached build decision for the player's location stays reusable during ordinary
     * moves.
     */
    private static final long SAME_REGION_CHECK_COOLDOWN_MILLIS = 1_000L;

    private final SMPRegions plugin;

    public BuildDeniedAdventureModeService(SMPRegions plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }
        this.plugin = plugin;
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * Moves may reuse a recent cached decision; teleports always recompute because they pass
     * forceRefresh.
     */
    public void handleMove(Player player, Location to) {
        handle(player, to, false, "move");
    }

    public void handleTeleport(Player player, Location to) {
        handle(player, to, true, "teleport");
    }

    /**
     * Waits one tick and then reads the player's location at that time instead of the event's,
     * always recomputing the decision.
     */
    public void handleJoin(Player player) {
        scheduleEntityRefresh(player, 1L, true, "join");
    }

    public void handleWorldChange(Player player) {
        scheduleEntityRefresh(player, 1L, true, "world-change");
    }

    public void handleRespawn(Player player) {
        scheduleEntityRefresh(player, 1L, true, "respawn");
    }

    public void refreshOnlinePlayers(final String source, final boolean forceRefresh) {
        for (final Player player : this.plugin.getServer().getOnlinePlayers()) {
            scheduleEntityRefresh(player, 0L, forceRefresh, source == null ? "refresh" : source);
        }
    }

    /**
     * The online check is needed because the player can leave before the scheduled task runs.
     */
    private void scheduleEntityRefresh(final Player player, long delayTicks, final boolean forceRefresh, final String source) {
        if (player == null) {
            return;
        }
        this.plugin.foliaAPI().runEntityLater(player, new Runnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    return;
                }
                handle(player, player.getLocation(), forceRefresh, source);
            }
        }, null, delayTicks);
    }

    private void handle(final Player player, Location rawLocation, final boolean forceRefresh, String source) {
        if (player == null || rawLocation == null || rawLocation.getWorld() == null) {
            return;
        }
        if (!this.plugin.settings().buildDeniedAdventureMode()) {
            return;
        }

        // Only switch between Survival and Adventure; other modes such as Creative or
        // Spectator are left untouched.
        final GameMode currentMode = player.getGameMode();
        if (!isManagedMode(currentMode)) {
            return;
        }
        SMPRegionPlayerState state = this.plugin.playerStateService() == null ? null
                : this.plugin.playerStateService().getOrCreate(player);
        if (state == null || this.plugin.regionManager() == null) {
            return;
        }

        // Players with build bypass are put back into Survival without consulting the regions.
        if (this.plugin.hasBuildBypass(player)) {
            applyTargetMode(player, GameMode.SURVIVAL, currentMode);
            return;
        }

        final long now = System.currentTimeMillis();
        final long regionRevision = this.plugin.regionManager().revision();
        final boolean canBuild;
        // Passes the location, the time, the one-second limit and the region revision so the state
        // can judge the cached answer; a new lookup result is stored with the same revision and
        // time for later moves.
        if (!forceRefresh && state.hasFreshBuildModeLocationDecision(
                rawLocation, now, SAME_REGION_CHECK_COOLDOWN_MILLIS, regionRevision)) {
            canBuild = state.cachedBuildModeCanBuild();
        } else {
            RegionBuildAccessResolver.StandingBuildAccessDecision decision = this.plugin.regionManager()
                    .resolveStandingBuildAccess(rawLocation, player.getUniqueId());
            canBuild = decision.canBuild();
            state.setBuildModeLocationDecision(rawLocation, canBuild, now, regionRevision);
        }

        applyTargetMode(player, canBuild ? GameMode.SURVIVAL : GameMode.ADVENTURE, currentMode);
    }

    private void applyTargetMode(final Player player, final GameMode targetMode, GameMode knownCurrentMode) {
        if (player == null || targetMode == null || knownCurrentMode == targetMode || !isManagedMode(knownCurrentMode)) {
            return;
        }
        this.plugin.foliaAPI().runEntity(player, new Runnable() {
            @Override
            public void run() {
                // The mode is read again inside the task because it may have changed since it was
                // checked, and the task skips players who left or reached a mode outside Survival
                // and Adventure.
                if (!player.isOnline()) {
                    return;
                }
                GameMode latestMode = player.getGameMode();
                if (!isManagedMode(latestMode) || latestMode == targetMode) {
                    return;
                }
                player.setGameMode(targetMode);
            }
        });
    }

    private boolean isManagedMode(GameMode gameMode) {
        return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE;
    }
}
