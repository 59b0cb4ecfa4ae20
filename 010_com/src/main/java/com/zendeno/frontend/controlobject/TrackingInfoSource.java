/*
 * Builds the TrackingInfo that AddProbeToTrackerAction records and sends for a chosen
 * ProbeValueType.
 */
package com.zendeno.frontend.controlobject;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;

public interface TrackingInfoSource {

  public TrackingInfo createTrackingInfo(final ProbeValueType valueType);

}
