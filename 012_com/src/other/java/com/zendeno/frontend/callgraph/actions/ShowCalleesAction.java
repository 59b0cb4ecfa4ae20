/*
 * Show-called-nodes action for the call-graph panel. All behavior comes from ScrollPreviousAction,
 * which here receives the flags false, true. The callers and combined actions pass true, false and
 * true, true, so apart from text and icons these flags are what tell the three apart.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.actions.ScrollPreviousAction;
import com.zendeno.frontend.callgraph.CallGraphPanel;

import javax.swing.Icon;

public class ShowCalleesAction extends ScrollPreviousAction {
    private static final Icon nextLargeIcon = FrontendUtil.loadImage("element_next_24.png");
    private static final Icon nextSmallIcon = FrontendUtil.loadImage("element_next_16.png");

    public ShowCalleesAction(CallGraphPanel panel) {
        super(panel, false, true);
        putValue(NAME, "Show Called Nodes");
        putValue(SMALL_ICON, nextSmallIcon);
        putValue("largeIcon", nextLargeIcon);
        putValue(SHORT_DESCRIPTION, "Show all nodes that are called by the currently selected node.");
    }
}
