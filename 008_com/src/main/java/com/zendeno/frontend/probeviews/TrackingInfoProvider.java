/*
 * Interface for objects that return the TrackingInfo for a given probe value type.
 */
package com.zendeno.frontend.probeviews;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;

public interface TrackingInfoProvider {

  /* ----------------------------------------------------------------------- */

  public TrackingInfo getTrackingInfo(ProbeValueType type);

  /* ----------------------------------------------------------------------- */
}
