/*
 * Contract for dialog panels that produce a TrackingInfo and respond to selection changes.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.agent.probe.structures.TrackingInfo;

public interface TrackingSource
{
    TrackingInfo getTrackingInfo();
    void notifySelectionChanged();
}
