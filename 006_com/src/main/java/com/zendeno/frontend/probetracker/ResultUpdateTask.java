/*
 * Queued by ProbeTrackerView.handleTrackingUpdate through FrontendUtil.invokeSafely, so that a
 * result is updated after new telemetry has been appended to it.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.core.data.stats.TrackingResult;

class ResultUpdateTask implements Runnable {
    final TrackingResult result;
    final ProbeTrackerView view;

    ResultUpdateTask(final ProbeTrackerView p_owner, final TrackingResult p_result) {
        view = p_owner;
        result = p_result;
    }

    @Override
    public void run() {
        result.update();
    }
}
