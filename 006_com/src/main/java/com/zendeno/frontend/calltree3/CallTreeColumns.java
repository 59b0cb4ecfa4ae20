/*
 * Adds the view's set-as-root and show-all actions to the inherited thread tree column menu, after
 * the inherited entries and followed by a separator.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.threadtree.ThreadTreeRecordColumn;

public class CallTreeColumns extends ThreadTreeRecordColumn {
    public CallTreeColumns(InvocationTreeView treeView) {
        super(treeView);
    }

    @Override
    protected void populate(MenuBuilder builder) {
        super.populate(builder);
        // The owner must be an InvocationTreeView, or the cast fails.
        InvocationTreeView treeView = (InvocationTreeView)getOwner();
        builder.addAction(treeView.getSetAsRootAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(treeView.getShowAllAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
