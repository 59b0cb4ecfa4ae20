/*
 * Background graph action for removing unconnected methods, supplying its name, tooltip and 16-
 * and 24-pixel icons.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;
import com.zendeno.frontend.view.graph.GraphView;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveUnconnectedAction extends BackgroundGraphAction {
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("garbage_24.png");
    private static final Icon SMALL_ICON = FrontendUtil.loadImage("garbage_16.png");

    public RemoveUnconnectedAction(GraphView graphView) {
        super(graphView);
        putValue(Action.NAME, "Remove Unconnected Methods");
        putValue(Action.SMALL_ICON, SMALL_ICON);
        // Uses the plain key largeIcon, not Action.LARGE_ICON_KEY, so standard Swing buttons will
        // not pick this icon up by themselves.
        putValue("largeIcon", LARGE_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Remove unconnected methods.");
    }
}
