/*
 * Allocation comparison that shows hot spots: it supplies the label, the identifier
 * AllocationHotSpots and a description, and builds an AllocationHotspotView from the comparison
 * data and view settings. Its aggregation options are AllocationHotSpotOptions, so the options
 * step, which the base class adds after the class selection, also holds the hot spot control.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.allocation.AllocationHotspotView;

public class AllocationHotSpotsComparison extends AllocationComparison {
    public static final String ALLOCATION_HOT_SPOTS = "AllocationHotSpots";

    public AllocationHotSpotsComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("allocation.hot.spot.comparison.label");
    }

    @Override
    public String getId() {
        return ALLOCATION_HOT_SPOTS;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.allocation.hotspots", "Calculates a comparison of the allocation hot spots between two snapshots. Use this comparison to analyze a selected class or package.");
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        return new AllocationHotspotView(data, getViewSettings());
    }

    @Override
    protected AggregationOptions createOptions() {
        // Called from the inherited addSteps before the steps are added, so the same instance is
        // used for the options step and its parameters.
        return new AllocationHotSpotOptions(this);
    }
}
