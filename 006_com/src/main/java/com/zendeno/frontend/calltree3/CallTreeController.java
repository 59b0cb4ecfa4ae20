/*
 * Tree panel that builds a CallTreeModel and a CallTreeNavigator over it. It binds the owner
 * view's set-as-root and show-all actions to that navigator.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.TreePanel;

public class CallTreeController extends TreePanel {
    public CallTreeController(InvocationTreeView treeView) {
        super(treeView);
    }

    @Override
    public void updateView() {
        CallTreeNavigator navigator = getNavigator();
        if (navigator != null) navigator.updateActions();
        super.updateView();
    }

    @Override
    protected com.zendeno.frontend.calltree2.CallTreeController createTreeView() {
        // The navigator needs a CallTreeModel, which createModel here always returns.
        return new CallTreeNavigator((CallTreeModel)createModel());
    }

    @Override
    public CallTree createModel() {
        return new CallTreeModel(getOwnerView());
    }

    @Override
    protected void attachActions() {
        InvocationTreeView treeView = (InvocationTreeView)getOwnerView();
        CallTreeNavigator navigator = (CallTreeNavigator)getCurrentView();
        treeView.getSetAsRootAction().setView(navigator);
        treeView.getShowAllAction().setView(navigator);
    }

    private CallTreeNavigator getNavigator() {
        return (CallTreeNavigator)getCurrentView();
    }
}
