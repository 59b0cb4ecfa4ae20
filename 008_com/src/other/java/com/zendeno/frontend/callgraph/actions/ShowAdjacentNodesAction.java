/*
 * Toggle action on a CallGraphPanel whose behaviour comes entirely from ToggleBase; the class only
 * passes a pair of flags and sets presentation values.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.E.A.actions.ToggleBase;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.views.cpu.callgraph.CallGraphPanel;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowAdjacentNodesAction extends ToggleBase {

  private final static Icon bothIconLarge = GuiHelper.loadIcon("element_both_24.png");
  private final static Icon bothIconSmall = GuiHelper.loadIcon("element_both_16.png");

  public ShowAdjacentNodesAction(CallGraphPanel controller) {
    // Both flags are true here. ShowCalledNodesAction passes (false, true) and
    // ShowCallingNodesAction passes (true, false), so this pair is the only behavioural difference
    // among the three actions.
    super(controller, true, true);
    putValue(Action.NAME, "Show Calling and Called Nodes");
    putValue(Action.SMALL_ICON, bothIconSmall);
    putValue("largeIcon", bothIconLarge);
    putValue(Action.SHORT_DESCRIPTION, "Show all nodes that call and are called by the currently selected node (also by double-clicking on a node).");
    putValue("toolbarText", new String[] { "Show", "Adjacent" });
  }
}
