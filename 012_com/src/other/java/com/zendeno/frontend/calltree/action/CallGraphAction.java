/*
 * Runs on a selected call-tree path. When the selected node has both class info and a method, the
 * method's id is passed to the view host's setTimeWindow. The constructor sets the name, icons and
 * tooltip.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.detail.tree.action.TreePathAction;
import com.zendeno.frontend.hotspots.CallTreeView;
import com.zendeno.frontend.view.ViewHost;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class CallGraphAction extends TreePathAction {
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("create_graph_selected_24.png");
    private static final Icon SMALL_ICON = FrontendUtil.loadImage("create_graph_selected_16.png");

    private CallTreeView view;

    public CallGraphAction(CallTreeView view) {
        this.view = view;

        putValue(Action.NAME, "Show Call Graph");
        putValue(Action.SMALL_ICON, SMALL_ICON);
        // The large icon is stored under a plain string key, not a standard Action constant.
        putValue("largeIcon", LARGE_ICON);
        putValue(Action.SHORT_DESCRIPTION, "Generate a new call graph and show the selected node.");
    }

    @Override
    public void onPathSelected(TreePath selected) {
        // The last path component must be a NodeStats, or the cast throws.
        NodeStats stats = (NodeStats) selected.getLastPathComponent();

        ClassInfo classInfo = stats.getClassInfo();
        MethodRef methodRef = stats.getMethod();
        // Nodes without class info or without a method, such as grouping nodes, do nothing.
        if (classInfo != null && methodRef != null) {
            ((ViewHost) view.getHost()).setTimeWindow(methodRef.getId());
        }
    }
}
