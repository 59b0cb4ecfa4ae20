/*
 * Session-bound toolbar action for a probe's connection leaks view. Its view name and its display
 * name are both "Connection Leaks", and createView builds a ConnectionLeaksView for the given
 * container.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe2;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.views.probes.events.ConnectionLeaksView;

import javax.swing.Icon;

public class ConnectionLeaksAction extends ViewAction {
  private static final Icon leaksIcon = IconLoader.load("open_connections_16.png");
  /**
   * Passed to the base as the view key, which makes it the button text as well.
   */
  private static final String viewId = "Connection Leaks";

  public ConnectionLeaksAction(Probe2 d) {
    super(d, viewId);
    putValue(NAME, "Connection Leaks");
    putValue(SMALL_ICON, leaksIcon);
  }

  @Override
  public ProbeView createView(ProbeContainer container) {
    return new ConnectionLeaksView(container);
  }

  @Override
  public boolean isSessionBound() {
    return true;
  }
}
