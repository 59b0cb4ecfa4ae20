/*
 * Toggle action for showing the objects that reference the selected object, with previous-element
 * icons. It passes (true, false) to ToggleBase, the reverse of the outgoing action's (false,
 * true), so each instance sets just one of the two flags.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.E.A.actions.ToggleBase;
import com.zendeno.frontend.GuiHelper;

import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ToggleBase
{
  public ShowIncomingReferencesAction()
  {
    // Argument order matters: this is the mirror image of ShowOutgoingReferencesAction's
    // super(false, true).
    super(true, false);
    putValue(NAME, "Show Incoming References");
    putValue(SMALL_ICON, incomingSmallIcon);
    putValue("largeIcon", incomingLargeIcon);
    putValue(SHORT_DESCRIPTION, "Show all objects referencing the the currently selected object.");
  }
  
  private static final Icon incomingLargeIcon = GuiHelper.loadIcon("element_previous_24.png");
  private static final Icon incomingSmallIcon = GuiHelper.loadIcon("element_previous_16.png");
}
