package com.zendeno.frontend.probe.tracker.view;

import com.zendeno.agent.probe.structures.TrackingInfo;

/**
 * Provider of {@link TrackingInfo} objects for the current selection.
 */
public interface TrackingInfoSource {
    /**
     * Returns the selected tracking information.
     */
    TrackingInfo getTrackingInfo();

    /**
     * Notification that the selection has been changed.
     */
    void notifySelectionChanged();

}
