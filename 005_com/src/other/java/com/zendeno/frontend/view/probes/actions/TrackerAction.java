/*
 * Probe action under the key trackerView that opens a ProbeTrackerView for the container. It uses
 * a message-bundle label and a public static icon.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.probetracker.ProbeTrackerView;

import javax.swing.Icon;

public class TrackerAction extends ProbeAction {

  public static final Icon trackerIcon = DialogUtil.loadIcon("probe_tracker_16.png");

  private static final String viewName = "trackerView";

  public TrackerAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(ProbeMessages.getString("probe.tracker.action"));
    putValue(SMALL_ICON, trackerIcon);
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return new ProbeTrackerView(context);
  }

  /**
   * Requests a toggle button instead of the base default, while isAsync stays false.
   */
  @Override
  public boolean newToggleButton() {
    return true;
  }

}
