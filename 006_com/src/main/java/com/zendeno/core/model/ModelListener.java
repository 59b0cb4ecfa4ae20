package com.zendeno.core.model;

import com.zendeno.core.config.CapabilityInfo;

/**
 * Supplies the capabilities of the profiling back end behind a connection or snapshot, which
 * decide what can be recorded and shown.
 */
public interface ModelListener {
    CapabilityInfo getCapabilityInfo();
}
