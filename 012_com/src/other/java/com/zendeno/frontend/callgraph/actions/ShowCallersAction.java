/*
 * Show-calling-nodes action for the call-graph panel. It sets only its text and icons here and
 * leaves the work to ScrollPreviousAction, passing the flags true, false, the mirror of the
 * called-nodes action's false, true.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.actions.ScrollPreviousAction;
import com.zendeno.frontend.callgraph.CallGraphPanel;

import javax.swing.Icon;

public class ShowCallersAction extends ScrollPreviousAction {
    private static final Icon previousLargeIcon = FrontendUtil.loadImage("element_previous_24.png");
    private static final Icon previousSmallIcon = FrontendUtil.loadImage("element_previous_16.png");

    public ShowCallersAction(CallGraphPanel panel) {
        super(panel, true, false);
        putValue(NAME, "Show Calling Nodes");
        putValue(SMALL_ICON, previousSmallIcon);
        putValue("largeIcon", previousLargeIcon);
        putValue(SHORT_DESCRIPTION, "Show all nodes that call the currently selected node.");
    }
}
