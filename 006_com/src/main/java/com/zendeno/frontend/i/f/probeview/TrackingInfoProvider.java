/*
 * Supplies the TrackingInfo that matches a given ProbeValueType.
 */
package com.zendeno.frontend.i.f.probeview;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;

public interface TrackingInfoProvider
{
    TrackingInfo getTrackingInfo(ProbeValueType type);
}
