/*
 * Defines the graph toggle action that removes a mark: it takes its text, tooltip, icon and
 * toolbar label from shared resources, starts disabled, needs a selection and leaves the graph
 * uneditable.
 */
package com.zendeno.frontend.monitor.edge.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.lockgraph.ActionRegistry;
import com.zendeno.frontend.ui.graph.text.GraphToggleAction;

import javax.swing.Action;

public class RemoveMarkAction extends GraphToggleAction {
  public RemoveMarkAction(ActionRegistry registry) {
    super(registry);
    setActionName(FrontendMessages.getMessage("remove.mark.action"));
    putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.mark.description"));
    putValue(Action.SMALL_ICON, Resources.REMOVE_ICON);
    setToolBarLabel(FrontendMessages.getMessage("remove.mark.toolbar"));
    // Starts disabled; isSelectionRequired reports that it needs a selection.
    setEnabled(false);
  }

  @Override
  public boolean isSelectionRequired() {
    return true;
  }

  @Override
  public boolean isGraphEditable() {
    return false;
  }
}
