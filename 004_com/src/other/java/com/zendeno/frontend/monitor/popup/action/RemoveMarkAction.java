/*
 * A profiler action for a mark host with a localized name, description and toolbar text and a
 * spacer icon. It starts disabled, reports itself as stateful and as not live-updated.
 */
package com.zendeno.frontend.monitor.popup.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.action.ProfilerAction;
import com.zendeno.frontend.monitor.popup.MarkHost;

import javax.swing.Action;

public class RemoveMarkAction extends ProfilerAction {
  public RemoveMarkAction(MarkHost view) {
    super(view);
    putValue(Action.NAME, FrontendMessages.getMessage("remove.mark.action"));
    putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.mark.description"));
    putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
    setToolbarText(FrontendMessages.getMessage("remove.mark.toolbar"));
    // Created disabled, and nothing in this class enables it.
    setEnabled(false);
  }

  @Override
  public boolean isStateful() {
    return true;
  }

  @Override
  public boolean isLiveUpdated() {
    return false;
  }
}
