/*
 * Contract for panels that expose a selected TrackingInfo and announce selection changes.
 */
package com.zendeno.frontend.tracking;

import com.zendeno.agent.probe.structures.TrackingInfo;

public interface TrackingSelection {

    TrackingInfo selectedTrackingInfo();

    void notifySelectionChanged();

}
