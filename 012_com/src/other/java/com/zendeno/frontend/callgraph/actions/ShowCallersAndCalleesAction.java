/*
 * Combined action for the call-graph panel that passes true for both ScrollPreviousAction flags,
 * matching the settings of the separate callers and callees actions taken together. Its tooltip
 * text also mentions double-clicking a node.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.actions.ScrollPreviousAction;
import com.zendeno.frontend.callgraph.CallGraphPanel;

import javax.swing.Icon;

public class ShowCallersAndCalleesAction extends ScrollPreviousAction {
    private static final Icon bothLargeIcon = FrontendUtil.loadImage("element_both_24.png");
    private static final Icon bothSmallIcon = FrontendUtil.loadImage("element_both_16.png");

    public ShowCallersAndCalleesAction(CallGraphPanel panel) {
        super(panel, true, true);
        putValue(NAME, "Show Calling and Called Nodes");
        putValue(SMALL_ICON, bothSmallIcon);
        putValue("largeIcon", bothLargeIcon);
        putValue(SHORT_DESCRIPTION, "Show all nodes that call and are called by the currently selected node (also by double-clicking on a node).");
    }
}
