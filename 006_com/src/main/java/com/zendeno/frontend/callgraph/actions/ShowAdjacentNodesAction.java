/*
 * Graph action that expands the selected call-graph node in both directions. GraphViewBase does
 * the work; this class only passes both flags as true and sets the label, icons, tooltip and
 * toolbar text.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.view.graph.GraphViewBase;

import javax.swing.Icon;

public class ShowAdjacentNodesAction extends GraphViewBase {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_both_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_both_16.png");

    public ShowAdjacentNodesAction(CallGraphView view1) {
        // Both flags are set here, whereas the calling variant sets only the first flag and the
        // called variant only the second.
        super(view1, true, true);
        putValue(NAME, "Show Calling and Called Nodes");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION,
                 "Show all nodes that call and are called by the currently selected " +
                 "node (also by double-clicking on a node).");

        putValue("toolbarText", new String[] {"Show", "Adjacent"});
    }
}
