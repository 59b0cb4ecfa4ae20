/*
 * A tree model for a call tree view. It records the owner's display mode, as a tree-map flag, and
 * its aggregation level once, at construction, so later changes on the owner do not show here. The
 * root is a ProfileTreeNode without data.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.comm.config.AggregationLevel;
import com.zendeno.frontend.framework.treeview.view.DisplayMode;

public class CallTreeModel extends com.zendeno.frontend.framework.treeview.model.ViewTreeModel {

    private boolean treeMapMode;
    private AggregationLevel dataSource;

    public CallTreeModel(AbstractTreeView owner) {
        super(owner);
        treeMapMode = owner.getDisplayMode() == DisplayMode.TREE_MAP;
        dataSource = owner.getAggregationLevel();
        setRoot(new ProfileTreeNode(null, this));
    }

    public AbstractTreeView getCallStackController() {
        return (AbstractTreeView) getView();
    }

    public boolean isTreeMapMode() {
        return treeMapMode;
    }

    public AggregationLevel getDataSource() {
        return dataSource;
    }
}
