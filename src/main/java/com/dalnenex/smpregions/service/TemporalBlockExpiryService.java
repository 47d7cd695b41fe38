/*
 * Periodically finds expired temporal block records and hands them to ResetQueueService for
 * restoration. start schedules scan as an async repeating task; each scan reads every record,
 * widens the expired set to whole flow groups with expandExpiredFlowGroups, then enqueues one
 * reset per ungrouped record and one per flow group. Two concurrent marker sets keep an item from
 * being enqueued again while its reset is pending, and the completion callback given to
 * enqueueRegionReset removes the marker. stop cancels the task and clears both sets.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.compat.scheduler.TaskHandle;
import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.TemporalBlockRecord;
import com.dalnenex.smpregions.util.FoliaAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TemporalBlockExpiryService {

    private final FoliaAPI foliaAPI;
    private final TemporalBlockManager temporalBlockManager;
    private final ResetQueueService resetQueueService;
    /**
     * Positions of ungrouped records whose reset is queued; added in scan and removed by that
     * reset's completion callback.
     */
    private final Set<BlockPosition> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<BlockPosition, Boolean>());
    /**
     * Flow group ids with a queued reset, handled the same way as inFlight but per group.
     */
    private final Set<String> inFlightFlowGroups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Current repeating task, or null while stopped.
     */
    private TaskHandle handle;

    public TemporalBlockExpiryService(FoliaAPI foliaAPI,
                                      TemporalBlockManager temporalBlockManager,
                                      ResetQueueService resetQueueService) {
        if (foliaAPI == null || temporalBlockManager == null || resetQueueService == null) {
            throw new IllegalArgumentException("dependencies");
        }
        this.foliaAPI = foliaAPI;
        this.temporalBlockManager = temporalBlockManager;
        this.resetQueueService = resetQueueService;
    }

    public void start(int intervalTicks) {
        // Stopping first means calling start twice leaves only one repeating scan.
        stop();
        // Example: start(5) runs every 10 ticks, start(20) every 20; the same value is used as the
        // first delay.
        long period = Math.max(10L, intervalTicks);
        handle = foliaAPI.runAsyncRepeating(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, period, period);
    }

    public void stop() {
        if (handle != null) {
            handle.cancel();
            handle = null;
        }
        // With the markers cleared, records still awaiting a reset can be enqueued again by a
        // later start.
        inFlight.clear();
        inFlightFlowGroups.clear();
    }

    private void scan() {
        long now = System.currentTimeMillis();
        // Example: group g has record A expired and record B not yet expired; both come back, so B
        // is reset together with A.
        List<TemporalBlockRecord> expanded = expandExpiredFlowGroups(temporalBlockManager.allRecords(), now);
        Map<String, List<TemporalBlockRecord>> grouped = new LinkedHashMap<String, List<TemporalBlockRecord>>();
        List<TemporalBlockRecord> ungrouped = new ArrayList<TemporalBlockRecord>();
        for (TemporalBlockRecord record : expanded) {
            String flowGroupId = record.flowGroupId();
            if (flowGroupId == null) {
                // add returns false when the position is already in flight, so a record still
                // waiting on an earlier scan's reset is skipped.
                if (inFlight.add(record.position())) {
                    ungrouped.add(record);
                }
                continue;
            }

            // Grouped records are not checked against inFlight position by position; the whole
            // group is gated once below.
            List<TemporalBlockRecord> records = grouped.get(flowGroupId);
            if (records == null) {
                records = new ArrayList<TemporalBlockRecord>();
                grouped.put(flowGroupId, records);
            }
            records.add(record);
        }

        for (final TemporalBlockRecord record : ungrouped) {
            resetQueueService.enqueueRegionReset(null, Collections.singletonList(record), new Runnable() {
                @Override
                public void run() {
                    inFlight.remove(record.position());
                }
            });
        }

        for (Map.Entry<String, List<TemporalBlockRecord>> entry : grouped.entrySet()) {
            final String flowGroupId = entry.getKey();
            // Only one reset per flow group at a time: a group still pending from an earlier scan
            // is skipped whole, including members that expired since.
            if (!inFlightFlowGroups.add(flowGroupId)) {
                continue;
            }

            resetQueueService.enqueueRegionReset(null, entry.getValue(), new Runnable() {
                @Override
                public void run() {
                    inFlightFlowGroups.remove(flowGroupId);
                }
            });
        }
    }

    /**
     * Returns the expired records, where a flow group counts as expired as a whole
     * once any of its records has expired. Each position appears at most once.
     */
    public static List<TemporalBlockRecord> expandExpiredFlowGroups(List<TemporalBlockRecord> records, long nowMillis) {
        // Null or empty input returns an immutable empty list.
        if (records == null || records.isEmpty()) {
            return Collections.emptyList();
        }

        // First pass: collect every flow group with at least one expired member.
        Set<String> expiredFlowGroups = new LinkedHashSet<String>();
        for (TemporalBlockRecord record : records) {
            if (record == null) {
                continue;
            }
            if (record.isExpired(nowMillis) && record.flowGroupId() != null) {
                expiredFlowGroups.add(record.flowGroupId());
            }
        }

        Set<BlockPosition> positions = new LinkedHashSet<BlockPosition>();
        List<TemporalBlockRecord> expanded = new ArrayList<TemporalBlockRecord>();
        for (TemporalBlockRecord record : records) {
            if (record == null) {
                continue;
            }

            // An ungrouped record needs its own expiry; a grouped record is included whenever its
            // group was collected, expired or not.
            boolean include = record.flowGroupId() == null
                ? record.isExpired(nowMillis)
                : expiredFlowGroups.contains(record.flowGroupId());
            // The first record for a position wins; later records at the same position are dropped
            // even if they belong to another group.
            if (include && positions.add(record.position())) {
                expanded.add(record);
            }
        }
        return expanded;
    }
}
