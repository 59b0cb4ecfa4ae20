/*
 * Probe action under the key hotSpotView that builds a ProbeHotSpotView for the container. It
 * keeps the inherited defaults, so it is not asynchronous and gets no toggle button. Its icon is
 * loaded once into a public static field.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.hotspots.ProbeHotSpotView;

import javax.swing.Icon;

public class HotSpotAction extends ProbeAction {

  public static final Icon hotSpotIcon = DialogUtil.loadIcon("warning_triangle_16.png");

  private static final String viewName = "hotSpotView";

  public HotSpotAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(ProbeMessages.getString("probe.hot.spots.action"));
    putValue(SMALL_ICON, hotSpotIcon);
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return new ProbeHotSpotView(context);
  }

}
