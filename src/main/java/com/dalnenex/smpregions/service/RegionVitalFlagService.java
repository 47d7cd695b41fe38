/*
 * Applies region heal and feed flags to online players once per second. A global repeating
 * dispatcher, first run after 20 ticks, schedules evaluatePlayer on each player's entity thread.
 * Each evaluation reads the flags at the player's location, computes a health or food value held
 * between configured bounds, and stores the time of the change in the player's
 * SMPRegionPlayerState, so timed changes wait for their delay. The running flag is checked by the
 * dispatcher and again by each queued evaluation, so stop also turns evaluations that are already
 * scheduled into no-ops.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.SMPRegionPlayerState;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class RegionVitalFlagService {
    private static final long INITIAL_DELAY_TICKS = 20L;
    private static final long PERIOD_TICKS = 20L;
    private final SMPRegions plugin;
    private final FoliaAPI foliaAPI;
    private final RegionManager regionManager;
    private final SMPRegionPlayerStateService playerStateService;
    /**
     * Volatile because entity threads read it, while start and stop write it under this object's
     * lock.
     */
    private volatile boolean running;
    private TaskHandle dispatcherTask;

    public RegionVitalFlagService(final SMPRegions plugin,
                                  final FoliaAPI foliaAPI,
                                  final RegionManager regionManager,
                                  final SMPRegionPlayerStateService playerStateService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.foliaAPI = Objects.requireNonNull(foliaAPI, "foliaAPI");
        this.regionManager = Objects.requireNonNull(regionManager, "regionManager");
        this.playerStateService = Objects.requireNonNull(playerStateService, "playerStateService");
    }

    /**
     * Synchronized with stop so the flag and the task handle change together; calling start while
     * running does nothing.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        dispatcherTask = foliaAPI.runGlobalRepeating(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player == null) {
                        continue;
                    }
                    foliaAPI.runEntity(player, new Runnable() {
                        @Override
                        public void run() {
                            evaluatePlayer(player);
                        }
                    });
                }
            }
        }, INITIAL_DELAY_TICKS, PERIOD_TICKS);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (dispatcherTask != null) {
            dispatcherTask.cancel();
            dispatcherTask = null;
        }
    }

    private void evaluatePlayer(final Player player) {
        // A queued evaluation can run after stop or after the player has logged out; both cases
        // are skipped.
        if (!running || !player.isOnline()) {
            return;
        }
        final Location location = player.getLocation();
        final SMPRegionPlayerState state = playerStateService.getOrCreate(player);
        if (state == null) {
            return;
        }
        final long nowMillis = System.currentTimeMillis();
        // The invincible flag is resolved once and passed to both heal and feed, so both use the
        // same answer in this pass.
        final FlagState invincibleState = playerStateService.resolveCachedPlayerFlag(player, location, "invincible", regionManager);
        evaluateHeal(player, state, location, nowMillis, invincibleState);
        evaluateFeed(player, state, location, nowMillis, invincibleState);
    }

    private void evaluateHeal(final Player player,
                              final SMPRegionPlayerState state,
                              final Location location,
                              final long nowMillis,
                              final FlagState invincibleState) {
        final Integer amount = regionManager.resolveInteger(location, "heal-amount", null);
        final Integer delay = regionManager.resolveInteger(location, "heal-delay", null);
        // Both flags must be set. An amount of 0 does nothing, a negative delay turns healing off,
        // and a delay of 0 selects the instant mode below.
        if (amount == null || delay == null || amount == 0 || delay < 0) {
            return;
        }
        // Players at 0 health or less are not changed.
        if (player.getHealth() <= 0.0D) {
            return;
        }
        final double playerMaxHealth = player.getMaxHealth();
        // Without a usable max health, no bounds can be computed, so the pass is skipped.
        if (playerMaxHealth <= 0.0D || Double.isNaN(playerMaxHealth) || Double.isInfinite(playerMaxHealth)) {
            return;
        }
        // Both bounds are clamped into 0..max health. A min above max is not swapped, so the outer
        // min(max, ...) in nextHealth lets max win.
        final double effectiveMin = clampHealthBound(
            regionManager.resolveDouble(location, "heal-min-health", 0.0D),
            playerMaxHealth
        );
        final double effectiveMax = clampHealthBound(
            regionManager.resolveDouble(location, "heal-max-health", playerMaxHealth),
            playerMaxHealth
        );
        // A positive amount stops once health reaches the upper bound, which also leaves the
        // last-heal time unchanged while the player is full.
        if (amount > 0 && player.getHealth() >= effectiveMax) {
            return;
        }
        // Negative amounts only hurt players who can take damage.
        if (!canApplyNegativeAmount(amount, invincibleState, player.getGameMode())) {
            return;
        }
        final double nextHealth;
        // Delay 0 jumps straight to the bound on every pass. Example: with max health 20,
        // heal-max-health 16 and amount 2, a player at 10 goes to 16 in one step.
        if (delay == 0) {
            nextHealth = amount > 0 ? effectiveMax : effectiveMin;
        } else {
            // Timed mode. Example: with delay 5 and the last heal at 1000 ms, the change happens
            // once now passes 6000 ms. The step is current plus amount held within the bounds, so
            // 15 + 4 with max 16 gives 16.
            if (!isDue(delay, state.lastRegionHealAtMillis(), nowMillis)) {
                return;
            }
            nextHealth = nextHealth(player.getHealth(), amount, effectiveMin, effectiveMax);
        }
        // Clamped once more, so health stays between 0 and the player's max health.
        player.setHealth(clampHealthBound(nextHealth, playerMaxHealth));
        state.setLastRegionHealAtMillis(nowMillis);
    }

    private void evaluateFeed(final Player player,
                              final SMPRegionPlayerState state,
                              final Location location,
                              final long nowMillis,
                              final FlagState invincibleState) {
        final Integer amount = regionManager.resolveInteger(location, "feed-amount", null);
        final Integer delay = regionManager.resolveInteger(location, "feed-delay", null);
        if (amount == null || delay == null || amount == 0 || delay < 0) {
            return;
        }
        final int playerFood = player.getFoodLevel();
        // Food bounds are clamped to 0..20, the game's food range; the defaults 0 and 20 apply
        // when the flags are unset.
        final int effectiveMin = clampFoodBound(regionManager.resolveInteger(location, "feed-min-hunger", 0));
        final int effectiveMax = clampFoodBound(regionManager.resolveInteger(location, "feed-max-hunger", 20));
        if (amount > 0 && playerFood >= effectiveMax) {
            return;
        }
        // Negative amounts only starve players who can take damage.
        if (!canApplyNegativeAmount(amount, invincibleState, player.getGameMode())) {
            return;
        }
        final int nextFood;
        if (delay == 0) {
            // Instant mode sets food straight to the upper or lower bound, as for health.
            nextFood = amount > 0 ? effectiveMax : effectiveMin;
        } else {
            // Timed feed applies only once the delay has passed.
            if (!isDue(delay, state.lastRegionFeedAtMillis(), nowMillis)) {
                return;
            }
            nextFood = nextFoodLevel(playerFood, amount, effectiveMin, effectiveMax);
        }
        final int clampedFood = clampFoodBound(nextFood);
        player.setFoodLevel(clampedFood);
        // Saturation is set to the same number as food, so a player fed to 20 also gets saturation
        // 20.
        player.setSaturation(clampedFood);
        state.setLastRegionFeedAtMillis(nowMillis);
    }

    /**
     * Non-positive delays are never due, and neither is a clock that is behind the stored time.
     * Otherwise more than delay seconds must have passed: with delay 3, 3000 ms elapsed is not due
     * but 3001 ms is.
     */
    static boolean isDue(final int delaySeconds, final long lastAppliedAtMillis, final long nowMillis) {
        if (delaySeconds <= 0) {
            return false;
        }
        if (nowMillis - lastAppliedAtMillis < 0L) {
            return false;
        }
        return nowMillis - lastAppliedAtMillis > (long) delaySeconds * 1000L;
    }

    /**
     * Non-negative amounts always pass. A negative amount is blocked when invincible is ALLOW;
     * otherwise it applies only in survival or adventure mode, so creative and spectator players
     * are exempt.
     */
    static boolean canApplyNegativeAmount(final int amount, final FlagState invincibleState, final GameMode gameMode) {
        if (amount >= 0) {
            return true;
        }
        if (invincibleState == FlagState.ALLOW) {
            return false;
        }
        return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE;
    }

    /**
     * NaN or infinite values become 0; other values are clamped into 0..max, so 25 with max 20
     * gives 20 and -3 gives 0.
     */
    static double clampHealthBound(final double value, final double playerMaxHealth) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(playerMaxHealth, value));
    }

    static int clampFoodBound(final int value) {
        return Math.max(0, Math.min(20, value));
    }

    /**
     * Adds the amount, then holds the result between min and max: 18 + 4 with bounds 0..20 gives
     * 20, and 3 - 5 with min 2 gives 2.
     */
    static double nextHealth(final double current, final int amount, final double min, final double max) {
        return Math.min(max, Math.max(min, current + amount));
    }

    static int nextFoodLevel(final int current, final int amount, final int min, final int max) {
        return Math.min(max, Math.max(min, current + amount));
    }
}
