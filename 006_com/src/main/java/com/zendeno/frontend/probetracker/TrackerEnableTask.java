/*
 * Queued by getOrCreateResult when a new result is created. It adds the element to the drop-down
 * and selects it. If the view is not yet on the "enabled" card, it switches to that card, shows
 * the selection and marks the record action as recording.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.agent.probe.structures.TrackingInfo;

class TrackerEnableTask implements Runnable {
    final TrackingInfo trackingInfo;
    final ProbeTrackerView view;

    TrackerEnableTask(final ProbeTrackerView p_owner, final TrackingInfo p_info) {
        view = p_owner;
        trackingInfo = p_info;
    }

    @Override
    public void run() {
        view.selectorPanel.addAndSelect(trackingInfo);
        if (!view.getCurrentCard().equals("enabled")) {
            view.setCurrentCard("enabled");
            view.showSelected();
            view.recordAction.setRecording(true);
        }
    }
}
