/*
 * Groups the memory comparisons under a wizard titled "Memory". getComparisons builds a fresh list
 * on each call with the objects, allocation hot spot and allocation tree comparisons, in that
 * order. Each comparison holds this group as parent.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.context.ComparisonContext;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class MemoryComparisonGroup extends ComparisonWizard {

    public MemoryComparisonGroup(SnapshotComparisonFrame snapshotComparisonFrame, ComparisonContext comparisonContext) {
        super("Memory", snapshotComparisonFrame, comparisonContext);
    }

    @Override
    protected List<Comparison> getComparisons() {
        List<Comparison> comparions = new ArrayList<Comparison>();

        comparions.add(new ObjectsComparison(this));
        comparions.add(new AllocationHotSpotComparison(this));
        comparions.add(new AllocationTreeComparison(this));
        return comparions;
    }

    @Override
    protected String getChooserTitle() {
        // As in the CPU group, null is returned as the chooser title.
        return null;
    }
}
