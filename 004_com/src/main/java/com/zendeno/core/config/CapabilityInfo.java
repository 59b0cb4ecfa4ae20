package com.zendeno.core.config;

import com.zendeno.agent.config.status.ProbeStatus;

/**
 * What a profiling back end can do: its names, availability and support state, the probe status
 * and the answers to the capability queries.
 */
public interface CapabilityInfo {
    enum SupportState {
        FALSE,
        UNKNOWN
    }

    String getShortName();

    boolean isIbm();

    SupportState getSupport();

    boolean isAvailable();

    boolean hasMonitorInfo();

    boolean hasRedefine();

    boolean isEnabled();

    boolean isFlightRecorder();

    ProbeStatus getProbeStatus();

    boolean supportsHeapWalk();

    boolean supportsRetransform();

    boolean supportsAllocationTracking();

    boolean isRestricted();

    boolean supportsMonitorTracking();

    boolean supportsThreadStates();

    boolean supportsCpuTimes();

    boolean supportsSampling();

    boolean supportsHeapDump();

    boolean supportsProbeEvents();
}
