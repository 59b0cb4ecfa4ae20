/*
 * Registers the allocation tree comparison for memory snapshots and shows its differential tree in
 * a MemoryCallTreeComparison panel. It shares the class selection page with the allocation hot
 * spot comparison. Its second page is the plain AggregationComparison, so it collects no class
 * filter.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.memory.MemoryCallTreeComparison;

public class AllocationTreeComparison extends ClassSelectionComparison {

    public AllocationTreeComparison(MemoryComparisonGroup comparisonGroup) {
        super(comparisonGroup);
    }

    @Override
    public String getTitle() {
        return "Allocation tree comparison";
    }

    @Override
    public String getTypeName() {
        return "AllocationTree";
    }

    @Override
    public String getDescription() {
        return "Calculates a differential allocation tree of two snapshots "
            + "Use this comparison to analyze allocations of a selected class or package in detail.";
    }

    @Override
    protected ComparisonPanel createView(ComparisonInfo comparisonInfo) {
        return new MemoryCallTreeComparison(comparisonInfo, getContext());
    }

    @Override
    protected AggregationComparison createSecondSelection() {
        // Called once by ClassSelectionComparison.createPages; the returned page holds this
        // comparison as parent.
        return new AggregationComparison(this);
    }

}
