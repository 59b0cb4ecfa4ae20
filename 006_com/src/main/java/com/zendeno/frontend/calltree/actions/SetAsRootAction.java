/*
 * Narrows the call tree to the subtree under one node. The view must be supplied through setView
 * before either entry point runs, because both read it. actionPerformed takes the tree's current
 * selection and hands it to performOnPath. performOnPath records the path in the view's memento,
 * switches the model to the subtree under the path's last node, marks the filter as active and
 * refreshes the view. The action starts disabled, so something outside it has to enable it.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree3.CallTreeModel;
import com.zendeno.frontend.calltree3.CallTreeNavigator;
import com.zendeno.frontend.calltree3.InvocationTreeMemento;
import com.zendeno.frontend.calltree3.InvocationTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.tree.TreePath;

public class SetAsRootAction extends AbstractTreeAction {

    private CallTreeNavigator view;

    public SetAsRootAction() {
        putValue(Action.NAME, "Set As Root");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(Action.SHORT_DESCRIPTION, "Set the selected node as the new root node of the call tree");
        setEnabled(false);
    }

    public void setView(CallTreeNavigator view) {
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A selection must exist when the action fires, since performOnPath reads the last
        // component of this path.
        TreePath selectedTreePath = view.getTree().getSelectionPath();
        performOnPath(selectedTreePath);
        super.actionPerformed(e);
    }

    @Override
    public void performOnPath(TreePath treePath) {
        CallTreeModel callTreeModel = this.view.getCallTreeModel();
        InvocationTreeMemento invocationTreeMemento = (InvocationTreeMemento) callTreeModel.getView().getDataHandler();
        // The memento keeps the path that defined the narrowed root; ShowAllAction records null
        // there again when the full tree is restored.
        invocationTreeMemento.rememberPath(treePath);
        // The last path component must be a CallTreeNode, or this cast throws.
        callTreeModel.showSubtree((CallTreeNode) treePath.getLastPathComponent());
        view.setFilterActive(true, true);
        ((InvocationTreeView) callTreeModel.getView()).refresh(false, false);
    }
}
