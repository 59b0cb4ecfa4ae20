/*
 * Probe action under the key timeLineView that opens a ProbeTimeLineView for the container. It is
 * labeled from the probe message bundle and uses a shared public icon.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.probe.timeline.ProbeTimeLineView;

import javax.swing.Icon;

public class TimeLineAction extends ProbeAction {

  public static final Icon timeLineIcon = DialogUtil.loadIcon("time_line_16.png");

  private static final String viewName = "timeLineView";

  public TimeLineAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(ProbeMessages.getString("probe.time.line.action"));
    putValue(SMALL_ICON, timeLineIcon);
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return new ProbeTimeLineView(context);
  }

  /**
   * Reports an asynchronous view, overriding the ProbeAction default of false.
   */
  @Override
  public boolean isAsync() {
    return true;
  }

}
