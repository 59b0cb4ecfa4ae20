/*
 * Layout action labelled for removing every node except the selected ones. It sets only a name, a
 * tooltip and an empty small icon, and inherits its behaviour from LayoutAction.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.E.A.actions.LayoutAction;

import javax.swing.Icon;

public class RemoveAllButSelectedAction extends LayoutAction
{
  public RemoveAllButSelectedAction()
  {
    putValue(NAME, "Remove All But Selected Item");
    putValue(SMALL_ICON, allButSelectedIcon);
    putValue(SHORT_DESCRIPTION, "Remove all nodes except for the selected nodes.");
  }
  
  /**
   * Uses the shared empty icon, so the menu entry keeps its alignment without showing a picture.
   */
  private static final Icon allButSelectedIcon = GuiHelper.emptyIcon;
}
