/*
 * Looks up tracking info for a probe value type.
 */
package com.zendeno.frontend.k.h.probe;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;

public interface TrackingInfoProvider {
    public TrackingInfo getTrackingInfo(ProbeValueType key);
}
