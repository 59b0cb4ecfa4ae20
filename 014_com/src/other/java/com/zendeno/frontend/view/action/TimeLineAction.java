/*
 * Session-bound toolbar action for a probe's time line view, labeled "Time Line", with an icon
 * loaded once per class. createView builds a ProbeTimeLineView for the given container, and
 * triggering the action shows the view through the base's lookup by view name.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe2;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.probetimeline.ProbeTimeLineView;

import javax.swing.Icon;

public class TimeLineAction extends ViewAction {
  private static final Icon timeLineIcon = IconLoader.load("time_line_16.png");
  private static final String viewId = "timeLineView";

  public TimeLineAction(Probe2 d) {
    super(d, viewId);
    putValue(NAME, "Time Line");
    putValue(SMALL_ICON, timeLineIcon);
  }

  @Override
  public ProbeView createView(ProbeContainer container) {
    return new ProbeTimeLineView(container);
  }

  @Override
  public boolean isSessionBound() {
    return true;
  }
}
