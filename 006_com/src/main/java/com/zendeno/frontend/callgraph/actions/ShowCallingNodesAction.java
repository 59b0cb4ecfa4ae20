/*
 * Graph action that reveals the nodes calling the selected node. Its behaviour is inherited from
 * GraphViewBase, and only the flags, label, icons and tooltip are defined here.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.view.graph.GraphViewBase;

import javax.swing.Icon;

public class ShowCallingNodesAction extends GraphViewBase {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_previous_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_previous_16.png");

    public ShowCallingNodesAction(CallGraphView view1) {
        // Only the first flag is set, matching the calling direction; the called variant sets the
        // second flag instead.
        super(view1, true, false);
        putValue(NAME, "Show Calling Nodes");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION,
                 "Show all nodes that call the currently selected node.");

        putValue("toolbarText", new String[] {"Show", "Calling"});
    }
}
