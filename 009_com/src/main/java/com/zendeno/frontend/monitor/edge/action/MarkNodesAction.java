/*
 * Defines the graph toggle action for marking nodes of interest: the constructor sets its text,
 * tooltip, small and large icons and toolbar label and enables it at once, and it declares that it
 * leaves the graph uneditable.
 */
package com.zendeno.frontend.monitor.edge.action;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.lockgraph.ActionRegistry;
import com.zendeno.frontend.ui.graph.text.GraphToggleAction;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkNodesAction extends GraphToggleAction {
  /**
   * Both icons are loaded once for the class and shared by every instance.
   */
  private static final Icon SMALL_ICON = Resources.getIcon("mark_16.png");
  private static final Icon LARGE_ICON = Resources.getIcon("mark_24.png");

  public MarkNodesAction(ActionRegistry registry) {
    super(registry);
    setActionName(MonitorMessages.getMessage("mark.nodes.of.interest.action"));
    putValue(Action.SHORT_DESCRIPTION, MonitorMessages.getMessage("mark.nodes.of.interest.description"));
    putValue(Action.SMALL_ICON, SMALL_ICON);
    // The larger icon is stored under the plain key "largeIcon" rather than a Swing Action
    // constant.
    putValue("largeIcon", LARGE_ICON);
    setToolBarLabel(MonitorMessages.getMessage("mark.nodes.of.interest.toolbar"));
    setEnabled(true);
  }

  @Override
  public boolean isGraphEditable() {
    // Marking nodes does not switch the graph into an editable state.
    return false;
  }
}
