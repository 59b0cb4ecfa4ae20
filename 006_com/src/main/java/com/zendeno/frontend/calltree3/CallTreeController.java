package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.TreePanel;
import com.zendeno.frontend.views.shared.calltree.TreeView;

/**
 * Panel wiring the call tree model, navigator and the owner's actions.
 */
public class CallTreeController extends TreePanel {
    public CallTreeController(InvocationTreeView treeView) {
        super(treeView);
    }

    @Override
    public void updateView() {
        CallTreeNavigator navigator = getNavigator();
        // Navigator may not exist yet during construction.
        if (navigator != null) navigator.updateActions();
        super.updateView();
    }

    @Override
    protected TreeView createTreeView() {
        return new CallTreeNavigator((CallTreeModel)createTreeModel());
    }

    @Override
    protected CallTree createTreeModel() {
        return new CallTreeModel(getOwnerView());
    }

    /**
     * Both action holders attach to the same navigator.
     */
    @Override
    protected void attachActions() {
        InvocationTreeView treeView = (InvocationTreeView)getOwnerView();
        CallTreeNavigator navigator = (CallTreeNavigator)getViewComponent();
        treeView.getActions().attachNavigator(navigator);
        treeView.getPopupMenu().attachNavigator(navigator);
    }

    private CallTreeNavigator getNavigator() {
        return (CallTreeNavigator)getViewComponent();
    }
}
