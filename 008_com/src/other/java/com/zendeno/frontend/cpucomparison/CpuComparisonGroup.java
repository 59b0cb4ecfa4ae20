/*
 * Groups the CPU comparisons under a wizard titled "CPU". The wizard gets its choices from
 * getComparisons, which builds new hot spot and call tree comparisons on each call, each holding
 * this group as parent.
 */
package com.zendeno.frontend.cpucomparison;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.context.ComparisonContext;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class CpuComparisonGroup extends ComparisonWizard {

    public CpuComparisonGroup(SnapshotComparisonFrame snapshotComparisonFrame, ComparisonContext comparisonContext) {
        super("CPU", snapshotComparisonFrame, comparisonContext);
    }

    @Override
    protected List<Comparison> getComparisons() {
        // Insertion order is the order of the list handed to the wizard, with hot spots first.
        List<Comparison> comparions = new ArrayList<Comparison>();
        comparions.add(new HotSpotComparison(this));
        comparions.add(new CallTreeComparison(this));
        return comparions;
    }

    @Override
    protected String getChooserTitle() {
        // No chooser title is supplied, so null reaches the base wizard.
        return null;
    }

}
