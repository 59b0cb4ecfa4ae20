/*
 * Probe action under the key eventView that opens a ProbeEventsView for the container. It is
 * labeled from the probe message bundle and uses a shared public icon.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;

import javax.swing.Icon;

public class EventAction extends ProbeAction {

  public static final Icon eventIcon = DialogUtil.loadIcon("event_data_16.png");

  private static final String viewName = "eventView";

  public EventAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(ProbeMessages.getString("probe.events.action"));
    putValue(SMALL_ICON, eventIcon);
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return new ProbeEventsView(context);
  }

  /**
   * Marks the events view asynchronous; ProbeAction defaults to false.
   */
  @Override
  public boolean isAsync() {
    return true;
  }

}
