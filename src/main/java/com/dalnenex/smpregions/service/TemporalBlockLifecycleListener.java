/*
 * Callback contract for when a temporal block record is added or removed.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.TemporalBlockRecord;

public interface TemporalBlockLifecycleListener {

    void onTemporalBlockAdded(TemporalBlockRecord record);

    void onTemporalBlockRemoved(TemporalBlockRecord record);
}
