/*
 * Toolbar action that starts the allocation hot spots comparison from a selected row of an
 * AllocationTableView. It supplies only the label key and the comparison class; ComparisonAction
 * looks up that comparison in the wizard, fills it in and shows it.
 */
package com.zendeno.frontend.comparison.actions;

import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.allocation.AllocationTableView;
import com.zendeno.frontend.comparison.memory.AllocationComparison;
import com.zendeno.frontend.comparison.memory.AllocationHotSpotsComparison;

public class AllocationHotSpotComparisonAction extends ComparisonAction
{
    public AllocationHotSpotComparisonAction(AllocationTableView tableView)
    {
        super(tableView);
    }

    @Override
    protected String getLabel()
    {
        return SnapshotMessages.getString("allocation.hot.spot.comparison.action");
    }

    @Override
    protected Class<? extends AllocationComparison> getComparisonClass()
    {
        return AllocationHotSpotsComparison.class;
    }
}
