/*
 * Common contract for the table and tree selectors: their current selection and a change hook.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.agent.probe.structures.TrackingInfo;

public interface TrackingSelection {

  TrackingInfo getSelectedTrackingInfo();
  void onSelectionChanged();
}
