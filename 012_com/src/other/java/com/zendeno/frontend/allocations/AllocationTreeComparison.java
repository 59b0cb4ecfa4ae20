/*
 * Allocation tree variant of the class-based memory comparison. Its results go to the memory
 * CallTreeComparison tab, built from the payload and the context. Its options page is the plain
 * AggregationOptions, holding only aggregation level and liveness.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.frontend.comparison.view.ComparisonPayload;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison.view.memory.CallTreeComparison;

public class AllocationTreeComparison extends ClassComparison
{
    public AllocationTreeComparison( MemoryComparison par )
    {
        super( par );
    }

    public String getDisplayName()
    {
        return "Allocation tree comparison";
    }

    public String getShortName()
    {
        return "AllocationTree";
    }

    public String getDescription()
    {
        return "Calculates a differential allocation tree of two snapshots " +
                "Use this comparison to analyze allocations of a selected class or package in detail.";
    }

    protected ComparisonTab createComparisonResult( ComparisonPayload payload )
    {
        return new CallTreeComparison( payload, getContext() );
    }

    protected AggregationOptions createSelectionOptions()
    {
        return new AggregationOptions( this );
    }
}
