/*
 * Wires the statistics actions for a TreeViewBase. It builds a CallTreeModel over the view and
 * wraps it in a CallTreeController as the state action. When listeners are registered, it adds
 * that controller to the tree's action set so the tree's buttons follow it.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.calltree2.StatsAction;
import com.zendeno.frontend.calltree2.StatsActionsAdapter;

public class CallTreeView extends StatsActionsAdapter {

    public CallTreeView(TreeViewBase treeViewBase) {
        super(treeViewBase);
    }

    protected TreeViewBase getSelectionAction() {
        return (TreeViewBase) super.getTreeView();
    }

    @Override
    protected StatsAction createStateAction() {
        return new CallTreeController(createModel());
    }

    protected CallTreeModel createModel() {
        return new CallTreeModel(getSelectionAction());
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        TreeViewBase treeViewBase = getSelectionAction();
        // The cast holds only while createStateAction() returns a ButtonStateUpdater, as
        // CallTreeController is.
        ButtonStateUpdater graphUpdater = (ButtonStateUpdater) getStateAction();
        treeViewBase.getTreeActions().addStateUpdater(graphUpdater);
    }

    @Override
    protected AbstractCallTreeView getTreeView() {
        return getSelectionAction();
    }

    @Override
    protected com.zendeno.frontend.views.analysis.treebase.CallTreeModel createTreeModel() {
        return createModel();
    }
}
