/*
 * Abstract base for control object toolbar actions. It takes the small and large icons from the
 * probe's descriptor and sets the control.object.toolbar label as the toolbar text.
 */
package com.zendeno.frontend.controlobject.toolbar;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.probes.ProbeViewContext;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.probes2.ProbeMessages;

public abstract class ControlObjectAction extends ToolbarAction {

  public ControlObjectAction(ProbeViewContext probePanel) {
    ProbeDescriptor probeDescription = probePanel.getProbe();
    putValue(SMALL_ICON, probeDescription.getSmallIcon());
    putValue("largeIcon", probeDescription.getLargeIcon());
    setToolbarText(ProbeMessages.getString("control.object.toolbar"));
  }
}
