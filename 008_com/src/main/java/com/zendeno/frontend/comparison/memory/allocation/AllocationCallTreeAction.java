/*
 * Swing action for starting an allocation call tree comparison. It supplies a menu title and the
 * wizard page type that the shared base action locates and preselects.
 */
package com.zendeno.frontend.comparison.memory.allocation;

import com.zendeno.frontend.comparison.ui.memory.MemoryView;
import com.zendeno.frontend.memorycomparison.AllocationTreeComparison;
import com.zendeno.frontend.memorycomparison.ClassSelectionComparison;

public class AllocationCallTreeAction extends AllocationComparisonAction {

    public AllocationCallTreeAction(MemoryView owner) {
        super(owner);
    }

    @Override
    protected String getTitle() {
        return "Allocation Call Tree";
    }

    @Override
    protected Class<? extends ClassSelectionComparison> getPageClass() {
        // The base action asks the wizard for the step of this exact type, so this class decides
        // which comparison gets preconfigured.
        return AllocationTreeComparison.class;
    }

}
