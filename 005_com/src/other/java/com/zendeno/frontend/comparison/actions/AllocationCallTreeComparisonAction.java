/*
 * Toolbar action that starts the allocation call tree comparison from a selected row of an
 * AllocationTableView. It supplies only the label key and the comparison class; ComparisonAction
 * looks up that comparison in the wizard, fills it in and shows it.
 */
package com.zendeno.frontend.comparison.actions;

import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.allocation.AllocationTableView;
import com.zendeno.frontend.comparison.memory.AllocationComparison;
import com.zendeno.frontend.comparison.memory.AllocationTreeComparison;

public class AllocationCallTreeComparisonAction extends ComparisonAction
{
    public AllocationCallTreeComparisonAction(AllocationTableView tableView)
    {
        super(tableView);
    }

    @Override
    protected String getLabel()
    {
        return SnapshotMessages.getString("allocation.call.tree.comparison.action");
    }

    @Override
    protected Class<? extends AllocationComparison> getComparisonClass()
    {
        return AllocationTreeComparison.class;
    }
}
