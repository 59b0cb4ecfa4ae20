/*
 * Probe action whose view key is the display-style string Connection Leaks and whose view is a
 * ConnectionLeaksView built for the container. Its label comes from the probe message bundle.
 */
package com.zendeno.frontend.view.probes.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.connectionleaks.view.ConnectionLeaksView;

import javax.swing.Icon;

public class ConnectionLeaksAction extends ProbeAction {

  private static final Icon connectionLeaksIcon = DialogUtil.loadIcon("open_connections_16.png");

  private static final String viewName = "Connection Leaks";

  public ConnectionLeaksAction(ProbeModel probe) {
    super(probe, viewName);
    setName4(ProbeMessages.getString("probe.connection.leaks.action"));
    putValue(SMALL_ICON, connectionLeaksIcon);
  }

  @Override
  public ProfileObserver createView(GcTabContainer context) {
    return new ConnectionLeaksView(context);
  }

  /**
   * Overrides the base default of false, marking this view as asynchronous for callers of isAsync.
   */
  @Override
  public boolean isAsync() {
    return true;
  }

}
