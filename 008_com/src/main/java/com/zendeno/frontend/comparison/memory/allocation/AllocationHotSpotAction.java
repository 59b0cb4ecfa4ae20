/*
 * Swing action for starting an allocation hot spot comparison. It differs from the call tree
 * action only in its title and in the wizard page type that the base action looks up.
 */
package com.zendeno.frontend.comparison.memory.allocation;

import com.zendeno.frontend.comparison.ui.memory.MemoryView;
import com.zendeno.frontend.memorycomparison.AllocationHotSpotComparison;
import com.zendeno.frontend.memorycomparison.ClassSelectionComparison;

public class AllocationHotSpotAction extends AllocationComparisonAction {

    public AllocationHotSpotAction(MemoryView owner) {
        super(owner);
    }

    @Override
    protected String getTitle() {
        return "Allocation Hot Spot";
    }

    @Override
    protected Class<? extends ClassSelectionComparison> getPageClass() {
        // This class is passed to the wizard's lookup by type, which selects the hot spot
        // comparison in the chooser.
        return AllocationHotSpotComparison.class;
    }

}
