/*
 * Queued by getOrCreateResult when startTracking asks for an element that is already tracked; it
 * only selects that element in the drop-down.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.agent.probe.structures.TrackingInfo;

class TrackerSelectTask implements Runnable {
    final TrackingInfo trackingInfo;
    final ProbeTrackerView view;

    TrackerSelectTask(final ProbeTrackerView p_owner, final TrackingInfo p_info) {
        view = p_owner;
        trackingInfo = p_info;
    }

    @Override
    public void run() {
        view.selectorPanel.setSelectedInfo(trackingInfo);
    }
}
