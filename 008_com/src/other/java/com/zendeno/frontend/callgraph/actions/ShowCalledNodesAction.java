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

public class ShowCalledNodesAction extends ToggleBase {

  private final static Icon nextIconLarge = GuiHelper.loadIcon("element_next_24.png");
  private final static Icon nextIconSmall = GuiHelper.loadIcon("element_next_16.png");

  public ShowCalledNodesAction(CallGraphPanel controller) {
    // First flag false, second true. ShowCallingNodesAction passes the reverse pair, and
    // ShowAdjacentNodesAction sets both flags.
    super(controller, false, true);
    putValue(Action.NAME, "Show Called Nodes");
    putValue(Action.SMALL_ICON, nextIconSmall);
    putValue("largeIcon", nextIconLarge);
    putValue(Action.SHORT_DESCRIPTION, "Show all nodes that are called by the currently selected node.");
    putValue("toolbarText", new String[] { "Show", "Called" });
  }

}
