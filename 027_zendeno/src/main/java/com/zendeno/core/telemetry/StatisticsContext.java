package com.zendeno.core.telemetry;

/**
 * What the statistics of one session share: the settings their diagrams are shown with.
 */
public interface StatisticsContext {

    /**
     * Whether GC diagrams show the pause times instead of the GC activity.
     */
    boolean isPauses();
}
