/*
 * Allocation hot spot variant of the class-based memory comparison. Its results are shown in a
 * HotspotsComparison tab built from the payload and the comparison context. Its options page is a
 * FilteredClassesOptions, which adds a filtered-classes setting on top of aggregation level and
 * liveness.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.memorycomparison.HotspotsComparison;

public class AllocationHotSpotComparison extends ClassComparison
{
    public AllocationHotSpotComparison( MemoryComparison par )
    {
        super( par );
    }

    public String getDisplayName()
    {
        return "Allocation hot spot comparison";
    }

    public String getShortName()
    {
        return "AllocationHotSpots";
    }

    public String getDescription()
    {
        return "Calculates a comparison of the allocation hot spots between two snapshots. " +
                "Use this comparison to analyze a selected class or package.";
    }

    protected ComparisonTab createComparisonResult( ComparisonPayload payload )
    {
        return new HotspotsComparison( payload, getContext() );
    }

    protected AggregationOptions createSelectionOptions()
    {
        return new FilteredClassesOptions( this );
    }
}
