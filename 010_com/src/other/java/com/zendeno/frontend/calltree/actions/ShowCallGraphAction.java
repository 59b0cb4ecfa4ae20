/*
 * Opens a call graph for the targets of one or more selected call tree nodes. The last component
 * of each selected path is taken as a CallTreeNode. Nodes without info or a target are skipped,
 * and the ids of the remaining targets go to the view as a long array. A single selected path goes
 * through the same code.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.core.tree.TreeTarget;
import com.zendeno.core.tree.NodeInfo;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.common.gui.tree.actions.TreePathAction;
import com.zendeno.frontend.ui.tree.CallTreeNode;
import com.zendeno.frontend.ui.tree.CallTreeView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends TreePathAction {
    public static final ActionIcon graphIcon = Dialogs.getIcon("graph.svg");

    private CallTreeView view;

    public ShowCallGraphAction(CallTreeView view) {
        this.view = view;
        setActionName(com.zendeno.frontend.ui.views.Messages.get("show.call.graph.action"));
        graphIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, com.zendeno.frontend.ui.views.Messages.get("show.call.graph.description"));
        setToolbarText(com.zendeno.frontend.ui.views.Messages.get("show.call.graph.toolbar"));
    }

    @Override
    public boolean supportsMultiSelect() {
        return true;
    }

    @Override
    protected void performForPaths(TreePath[] treePaths) {
        List<TreeTarget> targets = new ArrayList<>();
        for (TreePath path : treePaths) {
            CallTreeNode node = (CallTreeNode) path.getLastPathComponent();
            NodeInfo info = node.getInfo();
            TreeTarget target = node.getTarget();
            // Skipped nodes simply drop out, so if none qualify the view receives an empty id
            // array.
            if (info != null && target != null) {
                targets.add(target);
            }
        }
        // The ids keep the order of the selected paths.
        view.showGraph(targets.stream().mapToLong(TreeTarget::getId).toArray());
    }

    @Override
    public void performForPath(TreePath treePath) {
        performForPaths(new TreePath[] {treePath});
    }
}
