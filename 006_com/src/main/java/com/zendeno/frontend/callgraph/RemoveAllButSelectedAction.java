/*
 * Graph action that runs through BackgroundGraphAction and only sets its name, tooltip and a
 * spacer small icon, for removing every node except the selected ones.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;
import com.zendeno.frontend.view.graph.GraphView;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveAllButSelectedAction extends BackgroundGraphAction {
    private static final Icon SMALL_ICON = FrontendUtil.spacerIcon;

    public RemoveAllButSelectedAction(GraphView graphView) {
        super(graphView);
        putValue(Action.NAME, "Remove All But Selected Nodes");
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Remove all nodes except for the selected nodes.");
    }
}
