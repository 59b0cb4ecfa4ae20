/*
 * Toolbar action that clears the call tree view filter by setting the model's filter text to an
 * empty string and then refreshing the view.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.StandardIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ClearViewFilterAction extends ToolbarAction {
  private CallTreeContext view;

  public ClearViewFilterAction(CallTreeContext view) {
    this.view = view;

    putValue(Action.NAME, "Remove View Filter");
    putValue(Action.SHORT_DESCRIPTION, "Remove the call tree view filter");
    putValue(Action.SMALL_ICON, StandardIcons.removeIcon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The filter text is changed before the refresh, so the redrawn tree uses the new text.
    view.getModel4().setFilterText("");
    view.refresh();
  }
}
