/*
 * Toggle action on a CallGraphPanel built on ToggleBase. It differs from its two sibling actions
 * only in the flags it passes and in its presentation values.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.E.A.actions.ToggleBase;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.cpu.callgraph.CallGraphPanel;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowCallingNodesAction extends ToggleBase {

  private final static Icon previousIconLarge = GuiHelper.loadIcon("element_previous_24.png");
  private final static Icon previousIconSmall = GuiHelper.loadIcon("element_previous_16.png");

  public ShowCallingNodesAction(CallGraphPanel controller) {
    // First flag true, second false, the mirror of ShowCalledNodesAction; ShowAdjacentNodesAction
    // sets both flags to true.
    super(controller, true, false);
    putValue(Action.NAME, "Show Calling Nodes");
    putValue(Action.SMALL_ICON, previousIconSmall);
    putValue("largeIcon", previousIconLarge);
    putValue(Action.SHORT_DESCRIPTION, "Show all nodes that call the currently selected node.");
    putValue("toolbarText", new String[] { "Show", "Calling" });
  }

}
