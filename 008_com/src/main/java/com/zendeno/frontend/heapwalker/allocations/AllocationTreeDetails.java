/*
 * Supplies the details component for the allocation tree. Its context menu puts the heap walker's
 * default action and a separator into the primary group, then appends the inherited entries.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.frontend.views.shared.calltree.ShapeBase;

public class AllocationTreeDetails extends ShapeBase
{
    public AllocationTreeDetails(AllocationTreeHandler treeHandler)
    {
        super(treeHandler);
    }

    @Override
    protected void buildMenu(com.sylanex.ui.widgets.menu.MenuBuilder menuBuilder)
    {
        // The cast assumes that the context's view is an AllocationTreeView; any other view type
        // throws ClassCastException here.
        AllocationTreeView view = (AllocationTreeView) getContext().getView();
        menuBuilder.add(view.getHeapWalker().getDefaultAction(), com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_PRIMARY);
        menuBuilder.addSeparator(com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_PRIMARY);

        super.buildMenu(menuBuilder);
    }
}
