/*
 * Cancels or records block changes that are not direct player breaks or placements: liquid flow,
 * ignition, entity block changes, pistons, physics updates and bucket use. Recorded blocks go to
 * the temporal mutation candidate service so they can be restored later. Flow and piston events
 * run their guards first: reset quiescence for flow, the "pistons" region flag for pistons, then
 * cross-region rules. Any guard that fails cancels the event before anything is captured. Bucket
 * events follow the region manager's place or break decision, which leads to a temporal capture, a
 * scheduled permanent commit, or a cancel with a rate-limited message. A separate settings toggle
 * gates each capture path.
 */
package com.dalnenex.smpregions.listener;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;
import com.dalnenex.smpregions.model.RegionDefinition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.service.RegionBuildAccessResolver;
import com.dalnenex.smpregions.util.BlockSnapshotUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

public final class TemporalBlockMutationListener implements Listener {
    private final SMPRegions plugin;

    public TemporalBlockMutationListener(final SMPRegions plugin) {
        this.plugin = plugin;
    }

    /**
     * Forwards one block to the candidate service. The source record links the change to an
     * existing temporal record of the block that caused it, or is null when no cause is tracked.
     */
    private void capture(final Block block, final TemporalBlockRecord sourceRecord) {
        plugin.temporalBlockMutationCandidateService().captureCandidate(block, sourceRecord);
    }

    /**
     * A null source gives null without touching the manager. A null result also means the block
     * has no temporal record.
     */
    private TemporalBlockRecord resolveSourceRecord(final Block source) {
        return source == null ? null : plugin.temporalBlockManager().get(source);
    }

    /**
     * ignoreCancelled skips flows that earlier handlers already cancelled. The checks run in this
     * order: quiescence, cross-region water, the restore setting, then capture.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLiquidFlow(final BlockFromToEvent event) {
        final Block source = event.getBlock();
        final Block target = event.getToBlock();
        if (source == null || target == null) {
            return;
        }
        // Both ends are checked, so liquid can neither enter nor leave a block whose reset is
        // quiesced. This cancel ignores every setting.
        if (plugin.resetQueueService().isResetQuiesced(source) || plugin.resetQueueService().isResetQuiesced(target)) {
            event.setCancelled(true);
            return;
        }
        // Only water is stopped at region boundaries; lava flow passes this check. Type names are
        // compared as strings, so the legacy STATIONARY_WATER name also matches.
        if (plugin.settings().temporalPreventCrossRegionWaterFlow()
                && isWater(source.getType().name())
                && isCrossRegionFlow(source, target)) {
            event.setCancelled(true);
            return;
        }
        if (!plugin.settings().temporalRestoreBlockFromTo()) {
            return;
        }
        // A liquid source always passes. A non-liquid source passes only if it already has a
        // temporal record, so untracked non-liquid movement is not captured.
        if (!isLiquid(source.getType().name()) && resolveSourceRecord(source) == null) {
            return;
        }
        // Both ends go to the service together, so it can tie the target block to the flowing
        // source.
        plugin.temporalBlockMutationCandidateService().captureFlowCandidate(source, target);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onIgnite(final BlockIgniteEvent event) {
        if (!plugin.settings().temporalRestoreBlockIgnite()) {
            return;
        }
        final Block block = event.getBlock();
        if (block == null) {
            return;
        }
        // The ignited block is captured with its own temporal record when it has one.
        capture(block, resolveSourceRecord(block));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(final EntityChangeBlockEvent event) {
        if (!plugin.settings().temporalRestoreEntityChangeBlock()) {
            return;
        }
        final Block block = event.getBlock();
        if (block == null) {
            return;
        }
        // The source record is always null here, even when the changed block is already tracked.
        capture(block, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(final BlockPistonExtendEvent event) {
        final List<Block> movedBlocks = event.getBlocks();
        final BlockFace direction = event.getDirection();
        // The flag check runs before the cross-region check, so an explicit pistons DENY cancels
        // even when cross-region prevention is turned off.
        if (isPistonExtendDenied(event.getBlock(), direction, movedBlocks)) {
            event.setCancelled(true);
            return;
        }
        if (plugin.settings().temporalPreventCrossRegionPistonMovement()
                && isCrossRegionPistonExtend(event.getBlock(), direction, movedBlocks)) {
            event.setCancelled(true);
            return;
        }
        if (!plugin.settings().temporalRestorePistons()) {
            return;
        }
        // An extend that pushes nothing records nothing, unlike retract, which then falls back to
        // the piston block.
        if (movedBlocks == null || movedBlocks.isEmpty()) {
            return;
        }
        // The direction is passed along so the service can work out where each pushed block lands.
        plugin.temporalBlockMutationCandidateService().capturePistonExtend(movedBlocks, direction);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(final BlockPistonRetractEvent event) {
        final List<Block> movedBlocks = event.getBlocks();
        final BlockFace direction = event.getDirection();
        if (isPistonRetractDenied(event.getBlock(), direction, movedBlocks)) {
            event.setCancelled(true);
            return;
        }
        if (plugin.settings().temporalPreventCrossRegionPistonMovement()
                && isCrossRegionPistonRetract(movedBlocks, direction)) {
            event.setCancelled(true);
            return;
        }
        if (!plugin.settings().temporalRestorePistons()) {
            return;
        }
        // Pulled blocks are captured without a source record. A piston retracting with nothing
        // attached still records its own block below.
        if (movedBlocks != null && !movedBlocks.isEmpty()) {
            plugin.temporalBlockMutationCandidateService().captureCandidates(movedBlocks, null);
            return;
        }
        final Block piston = event.getBlock();
        if (piston != null) {
            capture(piston, null);
        }
    }

    /**
     * MONITOR priority runs after every other priority, and this handler only observes. It
     * captures the root block with its record, then, if enabled, its six face neighbours without
     * one.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPhysics(final BlockPhysicsEvent event) {
        if (!plugin.settings().temporalRestoreBlockPhysics()) {
            return;
        }
        final Block root = event.getBlock();
        if (root == null) {
            return;
        }
        capture(root, resolveSourceRecord(root));
        if (!plugin.settings().temporalRestoreBlockPhysicsNeighbors()) {
            return;
        }
        capture(root.getRelative(BlockFace.UP), null);
        capture(root.getRelative(BlockFace.DOWN), null);
        capture(root.getRelative(BlockFace.NORTH), null);
        capture(root.getRelative(BlockFace.SOUTH), null);
        capture(root.getRelative(BlockFace.EAST), null);
        capture(root.getRelative(BlockFace.WEST), null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketEmpty(final PlayerBucketEmptyEvent event) {
        final Player player = event.getPlayer();
        final Block clicked = event.getBlockClicked();
        // The bucket material is reduced to its name, or null when the event reports no bucket.
        // Later checks use that string.
        final String bucketType = event.getBucket() == null ? null : event.getBucket().name();
        // A water bucket used on a dry waterloggable block fills that block itself, so the clicked
        // block is the target. Every other case uses the block on the clicked face.
        final Block target = bucketEmptyTarget(
                clicked,
                event.getBlockFace(),
                bucketType,
                BlockSnapshotUtil.isDryWaterloggable(clicked));
        if (target == null) {
            return;
        }
        // The state is read here, before the switch, so the permanent commit gets a snapshot of
        // the block as it stood when the handler ran.
        final BlockState targetState = target.getState();
        final Location location = target.getLocation();
        final RegionBuildAccessResolver.MutationAccessDecision placeDecision = plugin.regionManager()
                .resolvePlaceAccess(location, player.getUniqueId());
        // route folds the player's build bypass into the place decision and yields one of three
        // outcomes.
        switch (placeDecision.route(plugin.hasBuildBypass(player))) {
            case TEMPORAL -> {
                if (!plugin.settings().temporalRestoreBucketEmpty()) {
                    return;
                }
                // A temporal capture needs an enabled top region at the target. Without one
                // nothing is recorded, and the bucket use still goes ahead.
                final RegionDefinition region = plugin.regionManager().regionIndex().top(location);
                if (region == null || !region.enabled()) {
                    return;
                }
                // Each water or lava bucket empty gets a fresh random UUID string. Other bucket
                // types pass null.
                plugin.temporalBlockMutationCandidateService().captureExplicitCandidate(
                        target,
                        region,
                        player.getUniqueId(),
                        plugin.temporalExpiryDeadlineMillis(),
                        isFlowBucket(bucketType) ? UUID.randomUUID().toString() : null,
                        TemporalBlockRecord.ChangeKind.PLACED_BLOCK);
            }
            case PERMANENT -> plugin.permanentBlockMutationService().scheduleCommit(
                    target,
                    BlockSnapshotUtil.capture(targetState));
            case DENY -> {
                event.setCancelled(true);
                // Players get the blacklist message when the decision came from a blacklist, and
                // the generic denial message otherwise.
                plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(),
                        placeDecision.blacklistDenied() ? "messages.block-place-blacklist"
                                : "messages.denied-block-place");
            }
        }
    }

    /**
     * Mirrors bucket emptying, but uses break access on the clicked block and records the block as
     * BROKEN_ORIGINAL, with no UUID.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketFill(final PlayerBucketFillEvent event) {
        final Player player = event.getPlayer();
        final Block target = bucketFillTarget(event.getBlockClicked());
        if (target == null) {
            return;
        }
        final BlockState targetState = target.getState();
        final Location location = target.getLocation();
        final RegionBuildAccessResolver.MutationAccessDecision breakDecision = plugin.regionManager()
                .resolveBreakAccess(location, player.getUniqueId());
        switch (breakDecision.route(plugin.hasBuildBypass(player))) {
            case TEMPORAL -> {
                if (!plugin.settings().temporalRestoreBucketFill()) {
                    return;
                }
                final RegionDefinition region = plugin.regionManager().regionIndex().top(location);
                if (region == null || !region.enabled()) {
                    return;
                }
                plugin.temporalBlockMutationCandidateService().captureExplicitCandidate(
                        target,
                        region,
                        player.getUniqueId(),
                        plugin.temporalExpiryDeadlineMillis(),
                        null,
                        TemporalBlockRecord.ChangeKind.BROKEN_ORIGINAL);
            }
            case PERMANENT -> plugin.permanentBlockMutationService().scheduleCommit(
                    target,
                    BlockSnapshotUtil.capture(targetState));
            case DENY -> {
                event.setCancelled(true);
                plugin.actionMessageThrottle().sendRateLimited(player, plugin.textBridge(),
                        "messages.denied-block-break");
            }
        }
    }

    /**
     * Both current and legacy material names are accepted, because callers pass Material names as
     * strings.
     */
    private boolean isLiquid(final String type) {
        return "WATER".equals(type) || "STATIONARY_WATER".equals(type)
                || "LAVA".equals(type) || "STATIONARY_LAVA".equals(type);
    }

    private boolean isWater(final String type) {
        return "WATER".equals(type) || "STATIONARY_WATER".equals(type);
    }

    /**
     * Flow compares only the top region at each end, while pistons compare full region membership.
     */
    private boolean isCrossRegionFlow(final Block source, final Block target) {
        return isCrossRegionMovement(source, target);
    }

    /**
     * Returns true if the pistons flag is DENY at the piston, at the block in front of it, at any
     * moved block, or at that block's destination. For example, a block pushed UP is also checked
     * at the block above it.
     */
    private boolean isPistonExtendDenied(
            final Block piston,
            final BlockFace direction,
            final List<Block> movedBlocks) {
        if (isPistonFlagDenied(piston)) {
            return true;
        }
        // This is the space the piston head moves into, so it is checked even when no blocks are
        // pushed.
        if (piston != null && direction != null
                && isPistonFlagDenied(piston.getRelative(direction))) {
            return true;
        }
        if (movedBlocks == null) {
            return false;
        }
        for (final Block moved : movedBlocks) {
            if (moved == null) {
                continue;
            }
            if (isPistonFlagDenied(moved)) {
                return true;
            }
            if (direction != null && isPistonFlagDenied(moved.getRelative(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike extend, the block in front of the piston is not checked. Each moved block is checked
     * in place and at its neighbour on the face opposite the event direction.
     */
    private boolean isPistonRetractDenied(
            final Block piston,
            final BlockFace direction,
            final List<Block> movedBlocks) {
        if (isPistonFlagDenied(piston)) {
            return true;
        }
        if (movedBlocks == null) {
            return false;
        }
        for (final Block moved : movedBlocks) {
            if (moved == null) {
                continue;
            }
            if (isPistonFlagDenied(moved)) {
                return true;
            }
            if (direction != null
                    && isPistonFlagDenied(moved.getRelative(direction.getOppositeFace()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null block or location never denies. Only an explicit DENY returns true, so an unset or
     * allowing flag lets pistons run.
     */
    private boolean isPistonFlagDenied(final Block block) {
        if (block == null || block.getLocation() == null) {
            return false;
        }
        return isExplicitPistonDeny(plugin.regionManager().resolveState(block.getLocation(), "pistons"));
    }

    /**
     * Any other state, including null, returns false.
     */
    static boolean isExplicitPistonDeny(final FlagState state) {
        return state == FlagState.DENY;
    }

    private boolean isCrossRegionPistonExtend(
            final Block piston,
            final BlockFace direction,
            final List<Block> movedBlocks) {
        if (direction == null) {
            return false;
        }
        // Without a direction no destination can be found, so nothing counts as crossing. The
        // piston and its head space are compared first, then each moved block against its
        // destination.
        if (isCrossRegionPistonMovement(piston, piston == null ? null : piston.getRelative(direction))) {
            return true;
        }
        if (movedBlocks == null || movedBlocks.isEmpty()) {
            return false;
        }
        for (final Block moved : movedBlocks) {
            if (moved == null) {
                continue;
            }
            if (isCrossRegionPistonMovement(moved, moved.getRelative(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only moved blocks are compared, each against its neighbour on the opposite face. The piston
     * block itself is never compared here.
     */
    private boolean isCrossRegionPistonRetract(final List<Block> movedBlocks, final BlockFace direction) {
        if (direction == null || movedBlocks == null || movedBlocks.isEmpty()) {
            return false;
        }
        final BlockFace targetFace = direction.getOppositeFace();
        for (final Block moved : movedBlocks) {
            if (moved == null) {
                continue;
            }
            if (isCrossRegionPistonMovement(moved, moved.getRelative(targetFace))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null block or world counts as not crossing. Different world names always count as
     * crossing, without looking up any region.
     */
    private boolean isCrossRegionPistonMovement(final Block source, final Block target) {
        if (source == null || target == null) {
            return false;
        }
        final World sourceWorld = source.getWorld();
        final World targetWorld = target.getWorld();
        if (sourceWorld == null || targetWorld == null) {
            return false;
        }
        if (!sourceWorld.getName().equals(targetWorld.getName())) {
            return true;
        }
        return isCrossRegionPistonMembership(
                plugin.regionManager().applicable(
                        sourceWorld.getName(),
                        source.getX(),
                        source.getY(),
                        source.getZ()),
                plugin.regionManager().applicable(
                        targetWorld.getName(),
                        target.getX(),
                        target.getY(),
                        target.getZ()));
    }

    /**
     * If neither side has a local region, the move is not crossing. If both do, it crosses only
     * when they share no local region key. If exactly one does, it crosses. For example, a source
     * in local regions a and b with a target in b does not cross, while a source in a with a
     * target covered only by a global region does.
     */
    static boolean isCrossRegionPistonMembership(
            final List<RegionDefinition> sourceRegions,
            final List<RegionDefinition> targetRegions) {
        final boolean sourceHasLocal = hasLocalRegion(sourceRegions);
        final boolean targetHasLocal = hasLocalRegion(targetRegions);
        if (!sourceHasLocal && !targetHasLocal) {
            return false;
        }
        if (sourceHasLocal && targetHasLocal) {
            return !sharesLocalRegion(sourceRegions, targetRegions);
        }
        return true;
    }

    /**
     * A region is local here only if it is non-null, enabled and not global.
     */
    private static boolean hasLocalRegion(final List<RegionDefinition> regions) {
        if (regions == null) {
            return false;
        }
        for (final RegionDefinition region : regions) {
            if (region != null && region.enabled() && !region.isGlobal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares every local pair by key. Disabled or global entries on either side are skipped, so
     * they never count as shared.
     */
    private static boolean sharesLocalRegion(
            final List<RegionDefinition> first,
            final List<RegionDefinition> second) {
        if (first == null || second == null) {
            return false;
        }
        for (final RegionDefinition firstRegion : first) {
            if (firstRegion == null || !firstRegion.enabled() || firstRegion.isGlobal()) {
                continue;
            }
            for (final RegionDefinition secondRegion : second) {
                if (secondRegion == null || !secondRegion.enabled() || secondRegion.isGlobal()) {
                    continue;
                }
                if (firstRegion.key().equals(secondRegion.key())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike piston membership, this uses only the top region, whatever its enabled or global
     * state. Both keys null means no crossing, and a null source with a keyed target means
     * crossing. Otherwise it crosses unless the keys match: water leaving region a for a block
     * with no region is cancelled.
     */
    private boolean isCrossRegionMovement(final Block source, final Block target) {
        if (source == null || target == null) {
            return false;
        }
        final String sourceRegionKey = topRegionKey(source);
        final String targetRegionKey = topRegionKey(target);
        if (sourceRegionKey == null && targetRegionKey == null) {
            return false;
        }
        if (sourceRegionKey == null) {
            return true;
        }
        return !sourceRegionKey.equals(targetRegionKey);
    }

    /**
     * A block without a world gives null, the same as a block outside every region.
     */
    private String topRegionKey(final Block block) {
        if (block == null || block.getWorld() == null) {
            return null;
        }
        final RegionDefinition region = plugin.regionManager().top(
                block.getWorld().getName(),
                block.getX(),
                block.getY(),
                block.getZ());
        return region == null ? null : region.key();
    }

    private Block bucketEmptyTarget(
            final Block clicked,
            final BlockFace face,
            final String bucketType,
            final boolean dryWaterloggable) {
        if (clicked == null || face == null) {
            return null;
        }
        return useClickedBlockForWaterBucket(bucketType, dryWaterloggable) ? clicked : clicked.getRelative(face);
    }

    /**
     * A lava bucket on the same dry waterloggable block still uses the neighbouring block.
     */
    static boolean useClickedBlockForWaterBucket(final String bucketType, final boolean dryWaterloggable) {
        return "WATER_BUCKET".equals(bucketType) && dryWaterloggable;
    }

    private boolean isFlowBucket(final String bucketType) {
        return "WATER_BUCKET".equals(bucketType) || "LAVA_BUCKET".equals(bucketType);
    }

    /**
     * Filling always targets the clicked block. A null clicked block makes the fill handler return
     * early.
     */
    private Block bucketFillTarget(final Block clicked) {
        return clicked;
    }
}
