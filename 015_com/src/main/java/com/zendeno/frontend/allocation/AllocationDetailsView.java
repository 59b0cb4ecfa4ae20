/*
 * Toolbar for the allocation call tree that keeps the inherited detail entries, then adds the tree
 * view's view-mode and reset-root actions at high priority and closes them with a separator.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class AllocationDetailsView extends AllocationViewToolbar
{
    public AllocationDetailsView(AllocationCallTreeView frontend)
    {
        super(frontend);
    }

    @Override
    protected void buildDetails(MenuBuilder builder)
    {
        super.buildDetails(builder);
        // The cast holds only while the constructor receives an AllocationCallTreeView, which is
        // the only type it accepts.
        AllocationCallTreeView view = (AllocationCallTreeView)getTreeView();
        builder.add(view.getViewModeAction(), MenuBuilder.PRIORITY_HIGH);
        builder.add(view.getResetRootAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
