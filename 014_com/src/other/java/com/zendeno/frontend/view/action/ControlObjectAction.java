/*
 * Session-bound toolbar action whose label and icon come from the probe itself, its group title
 * and small icon, rather than from fixed values. Building the view is delegated to the container's
 * probe context instead of being done in this class.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.j.icons.Probe2;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;

public class ControlObjectAction extends ViewAction {
  private static final String viewId = "controlObjectView";

  public ControlObjectAction (Probe2 d) {
    super(d, viewId);
    putValue(NAME, d.getGroupTitle());
    putValue(SMALL_ICON, d.getSmallIcon());
  }

  @Override
  public ProbeView createView(ProbeContainer container) {
    return container.getProbeContext().createView(container);
  }

  @Override
  public boolean isSessionBound() {
    return true;
  }
}
