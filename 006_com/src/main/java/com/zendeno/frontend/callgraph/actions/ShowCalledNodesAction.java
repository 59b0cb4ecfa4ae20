/*
 * Graph action that reveals the nodes called by the selected node. The behaviour lives in
 * GraphViewBase, and this subclass only fixes its flags and display values.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.view.graph.GraphViewBase;

import javax.swing.Icon;

public class ShowCalledNodesAction extends GraphViewBase {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_next_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_next_16.png");

    public ShowCalledNodesAction(CallGraphView view1) {
        // Only the second flag is set, the one the called-nodes variant uses; the adjacent variant
        // sets both.
        super(view1, false, true);
        putValue(NAME, "Show Called Nodes");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION,
                 "Show all nodes that are called by the currently selected node.");

        putValue("toolbarText", new String[] {"Show", "Called"});
    }
}
