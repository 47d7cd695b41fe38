/*
 * Routes each player block break by the region manager's break-access decision. A temporal break
 * is recorded by the temporal block manager against a deadline. A permanent break is handed to the
 * permanent mutation service with a snapshot of the prior block. A denied break is cancelled with
 * a rate-limited message. A tracked temporal placement may be broken even when denied, and each
 * tracked break gets a one-tick delayed follow-up that refreshes visuals or discards the record.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.service.RegionBuildAccessResolver;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class BlockBreakListener implements Listener {
    private final SMPRegions plugin;

    public BlockBreakListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority plus ignoreCancelled means this handler runs after lower-priority handlers
     * and skips breaks they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        // The state is captured first, so the permanent route commits what the block was before
        // the break.
        BlockState originalState = block.getState();
        Location blockLocation = block.getLocation();
        TemporalBlockRecord tracked = this.plugin.temporalBlockManager().get(block);
        RegionBuildAccessResolver.MutationAccessDecision breakDecision = this.plugin.regionManager().resolveBreakAccess(
                blockLocation,
                player.getUniqueId());
        // The route depends both on the region decision and on whether the player holds build
        // bypass.
        RegionBuildAccessResolver.MutationRoute breakRoute = breakDecision.route(this.plugin.hasBuildBypass(player));
        // This check runs before the switch. A DENY route on a tracked placed block does not
        // cancel the event, so temporary placements can be removed where breaking is otherwise
        // denied.
        if (shouldBypassDeniedBreakForTemporalPlacement(breakRoute, tracked)) {
            this.scheduleAfterTrackedBreak(tracked);
            return;
        }
        switch (breakRoute) {
            case TEMPORAL -> {
                // A block that is already tracked keeps its existing record instead of getting a
                // second one, and only the follow-up check is scheduled.
                if (tracked != null) {
                    this.scheduleAfterTrackedBreak(tracked);
                    return;
                }

                RegionDefinition region = this.plugin.regionManager().regionIndex().top(blockLocation);
                // If there is no enabled top region here, nothing is tracked and the break goes
                // ahead untouched.
                if (region == null || !region.enabled()) {
                    return;
                }

                TemporalBlockRecord record = this.plugin.temporalBlockManager().trackOriginalBreak(
                        region,
                        player.getUniqueId(),
                        block,
                        this.plugin.temporalExpiryDeadlineMillis());
                this.markSubChunkPending(record);
            }
            case PERMANENT -> this.plugin.permanentBlockMutationService().scheduleCommit(
                    block,
                    BlockSnapshotUtil.capture(originalState));
            case DENY -> {
                event.setCancelled(true);
                this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(), "messages.denied-block-break");
            }
            // Guards against a route value that none of the cases handle.
            default -> throw new IllegalStateException("Unknown block break route");
        }
    }

    /**
     * A denied break is still let through when the block itself is a tracked temporal placement.
     */
    static boolean shouldBypassDeniedBreakForTemporalPlacement(
            RegionBuildAccessResolver.MutationRoute breakRoute,
            TemporalBlockRecord tracked) {
        // Example: DENY with a record whose isPlacedBlockChange() is true gives true. A record
        // that is not a placed change stays denied, and so does any untracked block.
        return breakRoute == RegionBuildAccessResolver.MutationRoute.DENY
                && tracked != null
                && tracked.isPlacedBlockChange();
    }

    /**
     * Marks the record's sub-chunk pending at once. It then defers the state check by one tick
     * through foliaAPI's region-bound delayed run, because Bukkit removes the block only after the
     * break event finishes.
     */
    private void scheduleAfterTrackedBreak(TemporalBlockRecord tracked) {
        if (tracked == null) {
            return;
        }
        this.markSubChunkPending(tracked);
        Location location = tracked.position().toLocation();
        // If the position's world cannot be resolved, this returns null and nothing is scheduled.
        if (location == null) {
            return;
        }

        this.plugin.foliaAPI().runRegionLater(location, new Runnable() {
            @Override
            public void run() {
                handleAfterTrackedBreak(tracked);
            }
        }, 1L);
    }

    private void markSubChunkPending(TemporalBlockRecord record) {
        if (record != null && this.plugin.temporalSubChunkScanService() != null) {
            this.plugin.temporalSubChunkScanService().markPending(record);
        }
    }

    /**
     * Stops if the manager now holds no record at the block, or holds one for another position. If
     * the block is not air, something replaced it and the visuals are refreshed. If it is air and
     * the original snapshot was also air, there is nothing to restore, so the record is discarded.
     * Otherwise the visuals are refreshed.
     */
    private void handleAfterTrackedBreak(TemporalBlockRecord tracked) {
        Location location = tracked.position().toLocation();
        if (location == null || location.getWorld() == null) {
            return;
        }

        Block block = location.getBlock();
        TemporalBlockRecord current = this.plugin.temporalBlockManager().get(block);
        if (current == null || !current.position().equals(tracked.position())) {
            return;
        }
        if (!BlockSnapshotUtil.isAirBlock(block)) {
            this.plugin.temporalBlockVisualService().refresh(current);
            return;
        }

        if (BlockSnapshotUtil.isAirSnapshot(current.originalSnapshot())) {
            this.plugin.temporalBlockManager().discard(current);
            return;
        }

        this.plugin.temporalBlockVisualService().refresh(current);
    }
}
