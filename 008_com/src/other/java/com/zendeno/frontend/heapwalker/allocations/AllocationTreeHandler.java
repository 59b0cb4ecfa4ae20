/*
 * Tree selector for the allocation tree view. Its details component is an AllocationTreeDetails
 * bound back to this handler, and that component builds the details context menu.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.frontend.ui.common.view.TreeViewDetails;
import com.zendeno.frontend.views.shared.calltree.TreeSelector;

import javax.swing.JTree;

public class AllocationTreeHandler extends TreeSelector
{
    public AllocationTreeHandler(AllocationTreeView view, JTree jTree)
    {
        super(view, jTree);
    }

    @Override
    protected TreeViewDetails createDetails()
    {
        return new AllocationTreeDetails(AllocationTreeHandler.this);
    }
}
