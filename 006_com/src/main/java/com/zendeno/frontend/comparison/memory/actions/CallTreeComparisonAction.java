/*
 * Toolbar action that opens the allocation call tree comparison for the selected class; it
 * supplies only the label and the comparison type to its base class.
 */
package com.zendeno.frontend.comparison.memory.actions;

import com.zendeno.frontend.comparison.memory.ClassComparisonView;
import com.zendeno.frontend.comparison.memory2.AllocationTreeComparison;

public class CallTreeComparisonAction extends ComparisonAction
{
    public CallTreeComparisonAction(ClassComparisonView model)
    {
        super(model);
    }

    @Override
    protected String getComparisonName()
    {
        return "Allocation Call Tree";
    }

    @Override
    protected Class getComparisonClass()
    {
        return AllocationTreeComparison.class;
    }
}
