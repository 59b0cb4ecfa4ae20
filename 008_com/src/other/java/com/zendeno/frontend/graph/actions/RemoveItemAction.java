/*
 * Layout action labelled for removing one item from the graph. It sets its name, tooltip, and 16-
 * and 24-pixel delete icons, and inherits its behaviour from LayoutAction.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.E.A.actions.LayoutAction;

import javax.swing.Icon;

public class RemoveItemAction extends LayoutAction
{
  public RemoveItemAction()
  {
    putValue(NAME, "Remove Item");
    putValue(SMALL_ICON, deleteSmallIcon);
    // The large icon is stored under the custom "largeIcon" key, not a standard Action key, so
    // only code that reads that key will show it.
    putValue("largeIcon", deleteLargeIcon);
    putValue(SHORT_DESCRIPTION, "Remove item from graph.");
  }
  
  private static final Icon deleteLargeIcon = GuiHelper.loadIcon("delete_24.png");
  private static final Icon deleteSmallIcon = GuiHelper.loadIcon("delete_16.png");
}
