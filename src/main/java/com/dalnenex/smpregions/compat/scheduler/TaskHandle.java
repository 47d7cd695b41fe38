/*
 * Declares one operation, cancel, for stopping a scheduled task.
 */
package com.dalnenex.smpregions.compat.scheduler;

public interface TaskHandle {
    void cancel();
}
