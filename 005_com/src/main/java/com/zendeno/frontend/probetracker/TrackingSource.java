/*
 * Lets a tracker panel supply its selected tracking and report selection changes.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.agent.probe.structures.TrackingInfo;

public interface TrackingSource {
    TrackingInfo getTrackingInfo();
    void onSelectionChanged();
}
