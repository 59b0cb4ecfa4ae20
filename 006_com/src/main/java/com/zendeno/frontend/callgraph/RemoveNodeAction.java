/*
 * Background graph action for removing a node, supplying its name, tooltip and 16- and 24-pixel
 * delete icons.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;
import com.zendeno.frontend.view.graph.GraphView;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveNodeAction extends BackgroundGraphAction {
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("delete_24.png");
    private static final Icon SMALL_ICON = FrontendUtil.loadImage("delete_16.png");

    public RemoveNodeAction(GraphView graphView) {
        super(graphView);
        putValue(Action.NAME, "Remove Node");
        putValue(Action.SMALL_ICON, SMALL_ICON);
        // Stored under the plain key largeIcon rather than Action.LARGE_ICON_KEY, so only code
        // reading that exact key finds it.
        putValue("largeIcon", LARGE_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Remove node from graph.");
    }
}
