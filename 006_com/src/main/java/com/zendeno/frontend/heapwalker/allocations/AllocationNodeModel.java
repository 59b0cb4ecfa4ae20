package com.zendeno.frontend.heapwalker.allocations;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ColumnSetup;

/**
 * Popup menu model that places the view-mode action and a separator ahead of the base items.
 */
public class AllocationNodeModel extends ColumnSetup {
    public AllocationNodeModel(AllocationTreeWrapper view) {
        super(view);
    }

    @Override
    protected void configure(MenuBuilder menuBuilder) {
        // The cast requires the wrapper's view to be an AllocationTreeView.
        menuBuilder.addAction(((AllocationTreeView) getWrapper().getView()).getViewMode().getAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        super.configure(menuBuilder);
    }
}
