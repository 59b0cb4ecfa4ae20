/*
 * Toggle action for showing the objects referenced by the selected object, with next-element
 * icons. It passes (false, true) to ToggleBase, the reverse of the incoming action's (true,
 * false), so each instance sets just one of the two flags.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.E.A.actions.ToggleBase;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

public class ShowOutgoingReferencesAction extends ToggleBase
{
  public ShowOutgoingReferencesAction()
  {
    // Argument order matters: this is the mirror image of ShowIncomingReferencesAction's
    // super(true, false).
    super(false, true);
    putValue(NAME, "Show Outgoing References");
    putValue(SMALL_ICON, outgoingSmallIcon);
    putValue("largeIcon", outgoingLargeIcon);
    putValue(SHORT_DESCRIPTION, "Show all objects referenced by the currently selected object.");
  }
  
  private static final Icon outgoingLargeIcon = GuiHelper.loadIcon("element_next_24.png");
  private static final Icon outgoingSmallIcon = GuiHelper.loadIcon("element_next_16.png");
}
