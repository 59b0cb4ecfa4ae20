/*
 * Probe action under the key telemetryView, a public constant, that appears as a toggle button.
 * The probe model itself builds the telemetry view body for the container.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;

import javax.swing.Icon;

public class TelemetryAction extends ProbeAction {

  private static final Icon telemetryIcon = DialogUtil.loadIcon("telemetry_16.png");

  public static final String telemetryView = "telemetryView";

  public TelemetryAction(ProbeModel probe) {
    super(probe, telemetryView);
    setName4(ProbeMessages.getString("probe.telemetries.action"));
    putValue(SMALL_ICON, telemetryIcon);
  }

  @Override
  public boolean newToggleButton() {
    // Overrides the base default of false so this action gets a toggle button.
    return true;
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return getProbe().createBody(context);
  }

}
