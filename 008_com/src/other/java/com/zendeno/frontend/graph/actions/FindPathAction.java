/*
 * Layout action for finding a path between two selected nodes. It only sets its name, tooltip and
 * small and large icons. Since it overrides nothing, what happens when it fires is inherited from
 * LayoutAction.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.E.A.actions.LayoutAction;

import javax.swing.Icon;

public class FindPathAction extends LayoutAction
{
  public FindPathAction()
  {
    putValue(NAME, "Find path between two selected nodes");
    putValue(SHORT_DESCRIPTION, "Find path between two selected nodes");
    putValue(SMALL_ICON, highlightSmallIcon);
    putValue("largeIcon", highlightLargeIcon);
  }
  
  /**
   * Static fields are initialized when the class loads, before any constructor runs, so the
   * constructor can use these icons even though they are declared below it.
   */
  private static final Icon highlightLargeIcon = GuiHelper.loadIcon("highlight_24.png");
  private static final Icon highlightSmallIcon = GuiHelper.loadIcon("highlight_16.png");

}
