/*
 * Registers the allocation hot spot comparison for memory snapshots. It inherits the class
 * selection page from ClassSelectionComparison and shows its result in a MemoryHotspotsComparison
 * panel. It supplies FilteredAllocationComparison as the second page, so besides aggregation and
 * liveness its parameters carry a filtered classes entry.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.memory.MemoryHotspotsComparison;

public class AllocationHotSpotComparison extends ClassSelectionComparison {

    public AllocationHotSpotComparison(MemoryComparisonGroup comparisonGroup) {
        super(comparisonGroup);
    }

    @Override
    public String getTitle() {
        return "Allocation hot spot comparison";
    }

    @Override
    public String getTypeName() {
        return "AllocationHotSpots";
    }

    @Override
    public String getDescription() {
        return "Calculates a comparison of the allocation hot spots between two snapshots. "
            + "Use this comparison to analyze a selected class or package.";
    }

    @Override
    protected ComparisonPanel createView(ComparisonInfo comparisonInfo) {
        return new MemoryHotspotsComparison(comparisonInfo, getContext());
    }

    @Override
    protected AggregationComparison createSecondSelection() {
        return new FilteredAllocationComparison(this);
    }

}
