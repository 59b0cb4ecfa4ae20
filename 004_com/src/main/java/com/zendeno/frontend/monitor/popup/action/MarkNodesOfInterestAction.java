/*
 * A profiler action for a mark host that sets a localized name, description and toolbar text plus
 * a small and a large icon. It is enabled from construction and reports itself as not
 * live-updated.
 */
package com.zendeno.frontend.monitor.popup.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.action.ProfilerAction;
import com.zendeno.frontend.monitor.popup.MarkHost;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkNodesOfInterestAction extends ProfilerAction {
  /**
   * Both icons are static, so each image is loaded once and shared by all instances.
   */
  private static final Icon SMALL_ICON = FrontendUtil.loadImage("mark_16.png");
  private static final Icon LARGE_ICON = FrontendUtil.loadImage("mark_24.png");

  public MarkNodesOfInterestAction(MarkHost view) {
    super(view);
    putValue(Action.NAME, FrontendMessages.getMessage("mark.nodes.of.interest.action"));
    putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("mark.nodes.of.interest.description"));
    putValue(Action.SMALL_ICON, SMALL_ICON);
    // The 24-pixel icon goes under the custom "largeIcon" key, because Swing's standard keys only
    // hold the small icon set above.
    putValue("largeIcon", LARGE_ICON);
    setToolbarText(FrontendMessages.getMessage("mark.nodes.of.interest.toolbar"));
    setEnabled(true);
  }

  @Override
  public boolean isLiveUpdated() {
    return false;
  }
}
