/*
 * Call tree model bound to a TreeViewBase. getView() is narrowed to that type through
 * getCallTree(), which casts the view handed to the parent.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;

public class CallTreeModel extends com.zendeno.frontend.views.analysis.treebase.CallTreeModel {
    public CallTreeModel(TreeViewBase treeView) {
        super(treeView);
    }

    public TreeViewBase getCallTree() {
        return (TreeViewBase) super.getView();
    }

    @Override
    public AbstractCallTreeView getView() {
        return getCallTree();
    }
}
