/*
 * Undoes a set-as-root narrowing of the call tree. It mirrors SetAsRootAction step for step with
 * the opposite values: it records a null path in the view's memento, restores the model's root,
 * turns the filter indication off and refreshes the view. setView must be called before the action
 * fires, and the action starts disabled.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree3.CallTreeModel;
import com.zendeno.frontend.calltree3.CallTreeNavigator;
import com.zendeno.frontend.calltree3.InvocationTreeMemento;
import com.zendeno.frontend.calltree3.InvocationTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.tree.TreePath;

public class ShowAllAction extends ToolbarAction {
    private CallTreeNavigator view;

    public ShowAllAction() {
        putValue(Action.NAME, "Show All");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(Action.SHORT_DESCRIPTION, "Show all nodes");
        setEnabled(false);
    }

    public void setView(CallTreeNavigator view) {
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        CallTreeModel callTreeModel = this.view.getCallTreeModel();
        InvocationTreeMemento invocationTreeMemento = (InvocationTreeMemento) callTreeModel.getView().getDataHandler();
        // A null path takes the place of the path that SetAsRootAction stored for the narrowed
        // root.
        invocationTreeMemento.rememberPath((TreePath) null);
        callTreeModel.restoreRoot();
        // false here matches the true that SetAsRootAction passes when it narrows the tree.
        view.setFilterActive(false, true);
        ((InvocationTreeView) callTreeModel.getView()).refresh(false, false);
    }
}
