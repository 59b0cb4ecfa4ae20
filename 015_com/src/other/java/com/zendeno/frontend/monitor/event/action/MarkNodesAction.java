/*
 * Toolbar and menu action that marks the currently selected nodes of the locking history graph as
 * nodes of interest. It is enabled from the start, reports that no selection is required, and
 * carries 16 and 24 pixel icons plus two-line toolbar text.
 */
package com.zendeno.frontend.monitor.event.action;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.framework.view.action.GraphAction;
import com.zendeno.frontend.lockinggraph.LockingHistoryState;

import javax.swing.Icon;

public class MarkNodesAction extends GraphAction {
  private static final Icon markIcon16 = FrontendUtil.loadIcon("mark_16.png");
  private static final Icon markIcon24 = FrontendUtil.loadIcon("mark_24.png");

  public MarkNodesAction(LockingHistoryState state) {
    super(state);

    putValue("Name", "Mark Nodes of Interest");
    putValue("ShortDescription", "Mark the currently selected nodes as nodes of interest");
    putValue("SmallIcon", markIcon16);
    putValue("largeIcon", markIcon24);
    putValue("toolbarText", new String[] {"Mark Nodes", "Of Interest"});

    setEnabled(true);
  }

  @Override
  public boolean isSelectionRequired() {
    return false;
  }
}
