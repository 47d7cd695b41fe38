/*
 * Applies the region manager's place-access decision to single and multi-block placements. Each
 * position is either tracked as temporal under its enabled top region, scheduled for a permanent
 * commit with a snapshot of the replaced state, or cancelled with a rate-limited message. The
 * message key depends on whether a blacklist caused the denial. Multi-placements are validated in
 * full before any block is tracked or committed, so they succeed or fail as a whole.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.service.RegionBuildAccessResolver;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public final class BlockPlaceListener implements Listener {
    private final SMPRegions plugin;

    public BlockPlaceListener(SMPRegions plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // BlockMultiPlaceEvent extends BlockPlaceEvent. Without this return, multi-placements
        // would reach both handlers and be processed twice.
        if (event instanceof BlockMultiPlaceEvent) {
            return;
        }
        this.handlePlace(event, event.getPlayer(), event.getBlockPlaced().getLocation(), event.getBlockReplacedState());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMultiPlace(BlockMultiPlaceEvent event) {
        List<BlockState> replacedStates = event.getReplacedBlockStates();
        // decisions and routes stay index-aligned with replacedStates. A null state gets null
        // entries so that later indexes still line up.
        List<RegionBuildAccessResolver.MutationAccessDecision> decisions = new ArrayList<RegionBuildAccessResolver.MutationAccessDecision>(replacedStates.size());
        List<RegionBuildAccessResolver.MutationRoute> routes = new ArrayList<RegionBuildAccessResolver.MutationRoute>(replacedStates.size());
        for (BlockState state : replacedStates) {
            if (state == null) {
                decisions.add(null);
                routes.add(null);
                continue;
            }
            Location location = state.getLocation();
            // The placed type is read from the block at that position, not from the replaced
            // state.
            Material placedType = state.getBlock().getType();
            RegionBuildAccessResolver.MutationAccessDecision placeDecision = this.plugin.regionManager().resolvePlaceAccess(
                    location,
                    event.getPlayer().getUniqueId(),
                    placedType);
            decisions.add(placeDecision);
            routes.add(placeDecision.route(this.plugin.hasBuildBypass(event.getPlayer())));
        }

        // A single denied block cancels the whole multi-place
        for (int index = 0; index < routes.size(); ++index) {
            if (routes.get(index) != RegionBuildAccessResolver.MutationRoute.DENY) {
                continue;
            }

            // Only the first denied index chooses the message key. The return ensures that no
            // block is tracked or committed.
            RegionBuildAccessResolver.MutationAccessDecision placeDecision = decisions.get(index);
            event.setCancelled(true);
            this.plugin.actionMessageThrottle().sendRateLimited(event.getPlayer(), this.plugin.textBridge(),
                    placeDecision.blacklistDenied()
                            ? "messages.block-place-blacklist"
                            : "messages.denied-block-place");
            return;
        }

        // This second pass runs only when no route is DENY. Example: for a temporal state, a null
        // state and a permanent state, the first is tracked, the second skipped and the third
        // committed.
        for (int index = 0; index < replacedStates.size(); ++index) {
            BlockState state = replacedStates.get(index);
            if (state == null) {
                continue;
            }

            switch (routes.get(index)) {
                case TEMPORAL -> {
                    Location location = state.getLocation();
                    RegionDefinition temporalRegion = this.plugin.regionManager().regionIndex().top(location);
                    // Without an enabled top region, the temporal route records nothing and the
                    // block stays placed.
                    if (temporalRegion != null && temporalRegion.enabled()) {
                        TemporalBlockRecord record = this.plugin.temporalBlockManager().trackPlacement(
                                temporalRegion,
                                event.getPlayer().getUniqueId(),
                                state,
                                state.getBlock(),
                                this.plugin.temporalExpiryDeadlineMillis());
                        this.markSubChunkPending(record);
                    }
                }
                case PERMANENT -> this.plugin.permanentBlockMutationService().scheduleCommit(
                        state.getBlock(),
                        BlockSnapshotUtil.capture(state));
                // Not reached in normal flow, because the validation loop returns on any DENY.
                case DENY -> throw new IllegalStateException("DENY route survived multi-place validation");
                default -> throw new IllegalStateException("Unknown block placement route");
            }
        }
    }

    /**
     * Single-block path with the same three routes, except that a denial cancels only this event.
     * replacedState is the block as it was before, so both temporal tracking and the permanent
     * commit keep the pre-placement state.
     */
    private void handlePlace(BlockPlaceEvent event, Player player, Location location, BlockState replacedState) {
        RegionBuildAccessResolver.MutationAccessDecision placeDecision = this.plugin.regionManager().resolvePlaceAccess(
                location,
                player.getUniqueId(),
                event.getBlockPlaced().getType());
        switch (placeDecision.route(this.plugin.hasBuildBypass(player))) {
            case TEMPORAL -> {
                RegionDefinition region = this.plugin.regionManager().regionIndex().top(location);
                if (region == null || !region.enabled()) {
                    return;
                }
                TemporalBlockRecord record = this.plugin.temporalBlockManager().trackPlacement(
                        region,
                        player.getUniqueId(),
                        replacedState,
                        event.getBlockPlaced(),
                        this.plugin.temporalExpiryDeadlineMillis());
                this.markSubChunkPending(record);
            }
            case PERMANENT -> this.plugin.permanentBlockMutationService().scheduleCommit(
                    event.getBlockPlaced(),
                    BlockSnapshotUtil.capture(replacedState));
            case DENY -> {
                event.setCancelled(true);
                this.plugin.actionMessageThrottle().sendRateLimited(player, this.plugin.textBridge(),
                        placeDecision.blacklistDenied()
                                ? "messages.block-place-blacklist"
                                : "messages.denied-block-place");
            }
            default -> throw new IllegalStateException("Unknown block placement route");
        }
    }

    /**
     * The scan service may be absent, in which case marking is skipped.
     */
    private void markSubChunkPending(TemporalBlockRecord record) {
        if (record != null && this.plugin.temporalSubChunkScanService() != null) {
            this.plugin.temporalSubChunkScanService().markPending(record);
        }
    }
}
