/*
 * Layout action labelled for removing unconnected items from the graph. It sets its name, tooltip,
 * and small and large garbage icons, and inherits its behaviour from LayoutAction.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.E.A.actions.LayoutAction;

import javax.swing.Icon;

public class RemoveUnconnectedItemsAction extends LayoutAction
{
  public RemoveUnconnectedItemsAction()
  {
    putValue(NAME, "Remove Unconnected Items");
    putValue(SMALL_ICON, garbageSmallIcon);
    putValue("largeIcon", garbageLargeIcon);
    putValue(SHORT_DESCRIPTION, "Remove unconnected items.");
  }
  
  /**
   * Both icons are loaded once per class and shared by every instance.
   */
  private static final Icon garbageLargeIcon = GuiHelper.loadIcon("garbage_24.png");
  private static final Icon garbageSmallIcon = GuiHelper.loadIcon("garbage_16.png");
}
