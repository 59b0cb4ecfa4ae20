/*
 * Toolbar action that opens the allocation hot spot comparison for the selected class; it supplies
 * only the label and the comparison type to its base class.
 */
package com.zendeno.frontend.comparison.memory.actions;

import com.zendeno.frontend.comparison.memory.ClassComparisonView;
import com.zendeno.frontend.comparison.memory2.AllocationHotSpotComparison;

public class HotSpotComparisonAction extends ComparisonAction
{
    public HotSpotComparisonAction(ClassComparisonView model)
    {
        super(model);
    }

    @Override
    protected String getComparisonName()
    {
        return "Allocation Hot Spot";
    }

    @Override
    protected Class getComparisonClass()
    {
        return AllocationHotSpotComparison.class;
    }
}
