/*
 * Makes the selected call-tree node the root of the panel's tree model and marks the root as
 * changed. The action starts disabled, and setView must be called before it is performed, because
 * actionPerformed reads the tree from the view.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.detail.tree.action.TreePathAction;
import com.zendeno.frontend.hotspots.CallTreePanel;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class SetAsRootAction extends TreePathAction {
    private CallTreePanel view;

    public SetAsRootAction() {
        putValue(NAME, "Set As Root");
        putValue(SMALL_ICON, FrontendApplication.EMPTY_ICON);
        putValue(SHORT_DESCRIPTION, "Set the selected node as the new root node of the call tree");
        setEnabled(false);
    }

    public void setView(CallTreePanel view) {
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The tree is fetched from the view on every invocation, so the base path handling uses
        // the panel's current tree.
        setTree(view.getTree());
        super.actionPerformed(actionEvent);
    }

    @Override
    public void onPathSelected(TreePath selected) {
        view.getTreeModel().setRoot((NodeStats)selected.getLastPathComponent());
        // This flag records that the tree no longer starts at its original root.
        view.setRootChanged(true);
    }
}
