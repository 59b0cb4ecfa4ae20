package com.zendeno.frontend.view.probe.tracking;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;

/**
 * A view whose current selection can be tracked over time: it describes the selected elements
 * for the given probe value type, or returns null when nothing is selected.
 */
public interface ValueSource {

    TrackingInfo getTrackingInfo(ProbeValueType valueType);
}
