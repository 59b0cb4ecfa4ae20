/*
 * Popup menu for allocation tree views that puts the AllocationsView's use action, followed by a
 * separator, at high priority ahead of the base tree popup entries.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.view.TreeViewPopupMenu;

public class AllocationNodeModel extends TreeViewPopupMenu {
    public AllocationNodeModel(AllocationTreeWrapper view) {
        super(view);
    }

    @Override
    protected void populate(MenuBuilder menuBuilder) {
        // Requires the tree view's owner to be an AllocationTreeView, since its AllocationsView
        // supplies the action.
        menuBuilder.addAction(((AllocationTreeView) getTreeView().getOwner()).getAllocationsView().getUseAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        super.populate(menuBuilder);
    }
}
