/*
 * Probe action that takes its label and icon from the probe itself and lets the container's probe
 * model create the control-object view.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;

public class ControlObjectAction extends ProbeAction {

  private static final String viewName = "controlObjectView";

  public ControlObjectAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(probe.getCategory());
    putValue(SMALL_ICON, probe.getEnabledIcon());
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return context.getProbeConfig().createControlObjectView(context);
  }

  /**
   * Reports true where ProbeAction returns false.
   */
  @Override
  public boolean isAsync() {
    return true;
  }

}
